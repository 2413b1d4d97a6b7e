package games.my.mrgs.ccpa.internal

import android.content.Context
import games.my.mrgs.ccpa.MRGSCCPA
import games.my.mrgs.ccpa.internal.privacy.PrivacyMediator
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.internal.GDPR
import java.util.Locale

/**
 * The user's CCPA choice: 1 opts out of the sale of their data, 0 allows it. An opt-out is handed
 * to every privacy adapter whose SDK is in the app, and again at each start; going back to 0
 * allows the sharing again.
 */
internal class CCPA(context: Context) : MRGSCCPA() {

    private val context: Context = context.applicationContext ?: context
    private val state = MRGSCCPAState(this.context)
    private val mediator = PrivacyMediator(this.context)

    init {
        if (state.hasDisabledExternalSDKs()) {
            mediator.preventShareData(this.context)
        }
    }

    /** True when the user is in the US: the country of the latest compliance, else of the device's locale. */
    override fun isUnderCCPA(): Boolean {
        val country = (MRGSGDPR.getInstance() as GDPR).getLatestComplianceInfo(context)?.country
        return (country ?: Locale.getDefault().country).equals("US", ignoreCase = true)
    }

    override fun setCCPAUserPreference(preference: Int) {
        state.setCCPAPreference(preference)
        if (state.ccpaPreference == 1) {
            mediator.preventShareData(context)
            state.setDisabledExternalSDKs(true)
        } else if (state.hasDisabledExternalSDKs()) {
            mediator.allowShareData(context)
            state.setDisabledExternalSDKs(false)
        }
    }

    override fun getCCPAUserPreference(): Int = state.ccpaPreference

    /** Forgets the choice; SDKs that were told to stop sharing may share again. */
    fun reset(context: Context) {
        if (state.hasDisabledExternalSDKs()) {
            mediator.allowShareData(context)
        }
        state.clear()
    }
}
