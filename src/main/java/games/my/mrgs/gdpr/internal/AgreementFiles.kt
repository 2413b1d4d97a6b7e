package games.my.mrgs.gdpr.internal

import android.content.Context
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import java.util.Locale

/** The bundled agreement pages, used when the params name no file for the reason. */
internal const val DEFAULT_AGREEMENT_FILE = "mrgsgdpr_agreement.html"
internal const val DEFAULT_ADVERTISING_AGREEMENT_FILE = "mrgsgdpr_agreement_advertising.html"

/**
 * The page for the reason: the initial, update or publisher-update file of the params. When that
 * is empty, the bundled page, with the advertising checkbox if the params ask for it and the user
 * has not given that consent yet. NONE has no page.
 */
internal fun findSuitableXmlFile(
    params: MRGSGDPRShowParams,
    reason: MRGSGDPRShowReason,
    agreement: MRGSGDPRAgreement?,
    advertisingAccepted: Boolean,
): String? {
    val file = when (reason) {
        MRGSGDPRShowReason.NONE -> return null
        MRGSGDPRShowReason.INITIAL -> params.initialAgreementFile
        MRGSGDPRShowReason.VERSION_UPDATE -> params.updateAgreementFile
        MRGSGDPRShowReason.PUBLISHER_UPDATE -> params.publisherUpdateFile
    }
    if (!file.isNullOrEmpty()) {
        return file
    }
    return if (params.isWithAdvertising && !advertisingAccepted) DEFAULT_ADVERTISING_AGREEMENT_FILE else DEFAULT_AGREEMENT_FILE
}

/** The localization of the device's language, else English, else none. */
internal fun finSuitableLocalization(list: List<MRGSGDPRLocalization>): MRGSGDPRLocalization? =
    list.firstOrNull { it.language == Locale.getDefault().language } ?: list.firstOrNull { it.language == "en" }

/** Throws when the asset cannot be opened. */
internal fun checkAssets(context: Context, fileName: String) {
    context.assets.open(fileName).close()
}
