/*
 * Each call opens the "mrgsgdpr" preferences anew through prefs(), so no state is held between
 * calls. Writes go through apply(), which commits asynchronously. The compliance answer is stored
 * whole as JSON and parsed again on each read.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.content.SharedPreferences
import games.my.mrgs.utils.MRGSSharedPreferences
import org.json.JSONObject

/**
 * Keeps in the preferences file "mrgsgdpr" the latest compliance (as the service sent it) and what
 * the user accepted: the agreement version (-1: never), the publisher, the advertising consent.
 */
internal class VersionHandler {

    private fun prefs(context: Context): SharedPreferences =
        MRGSSharedPreferences.newInstance(context, "mrgsgdpr")

    /**
     * Unparsable stored JSON yields null, the same as when nothing was stored, so the getters
     * below fall back to their defaults.
     */
    fun getLatestCompliance(context: Context): ComplianceInfo? =
        prefs(context).getString(LATEST_COMPLIANCE, null)?.let {
            try {
                ComplianceInfo(JSONObject(it))
            } catch (e: Exception) {
                null
            }
        }

    /** 1 until a compliance was received. */
    fun getAgreementVersion(context: Context): Int = getLatestCompliance(context)?.agreementVersion ?: 1

    fun getAgreementTime(context: Context): Long = getLatestCompliance(context)?.agreementTime ?: 0L

    /**
     * Returns -1 until setAgreedVersion runs, or after reset.
     */
    fun getAgreedVersion(context: Context): Int = prefs(context).getInt(AGREED_VERSION, -1)

    fun getAgreedPublisher(context: Context): String? = prefs(context).getString(AGREED_PUBLISHER, null)

    fun isAdvertisingAccepted(context: Context): Boolean = prefs(context).getBoolean(ADVERTISING_ACCEPTED, false)

    /** A null advertising consent leaves the stored one as it is. */
    fun setAgreedVersion(context: Context, version: Int, publisher: String?, advertisingAccepted: Boolean?) {
        // One editor holds all three puts, so they are applied together.
        prefs(context).edit().apply {
            putInt(AGREED_VERSION, version)
            putString(AGREED_PUBLISHER, publisher)
            advertisingAccepted?.let { putBoolean(ADVERTISING_ACCEPTED, it) }
        }.apply()
    }

    fun setAgreementVersion(context: Context, complianceInfo: ComplianceInfo) {
        // The whole JSON is stored, so keys this class has no getter for are kept as well.
        prefs(context).edit().putString(LATEST_COMPLIANCE, complianceInfo.toJson().toString()).apply()
    }

    /**
     * Removes all four keys, so every getter returns its default afterwards.
     */
    fun reset(context: Context) {
        prefs(context).edit()
            .remove(LATEST_COMPLIANCE)
            .remove(AGREED_VERSION)
            .remove(AGREED_PUBLISHER)
            .remove(ADVERTISING_ACCEPTED)
            .apply()
    }

    private companion object {
        const val LATEST_COMPLIANCE = "latest_compliance"
        const val AGREED_VERSION = "agreed_version"
        const val AGREED_PUBLISHER = "agreed_publisher"
        const val ADVERTISING_ACCEPTED = "advertising_accepted"
    }
}
