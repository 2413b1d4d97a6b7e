/*
 * Checks that a CCPA choice set through MRGSGDPR or MRGSCCPA is stored and passed on to AppLovin's
 * do-not-sell flag and to the AppsFlyer sharing filter, within one Robolectric activity while a
 * back end runs.
 */
package games.my.mrgs.ccpa.internal

import android.app.Activity
import com.applovin.sdk.AppLovinPrivacySettings
import com.appsflyer.AppsFlyerLib
import com.my.ifly.AppStart
import games.my.mrgs.ccpa.MRGSCCPA
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.internal.SdkBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CcpaTest {
    @Test
    fun theUsersChoiceReachesTheAdapters() {
        AppStart.startProcess()
        val backend = SdkBackend.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val gdpr = MRGSGDPR.getInstance()
        // Choice 1 turns do-not-sell on and sets the AppsFlyer filter to all, and the CCPA button
        // is then to be shown.
        gdpr.setUserChangedCCPAPreferences(activity, 1)
        assertEquals(1, gdpr.getCurrentCCPAUserPreference(activity))
        assertTrue(AppLovinPrivacySettings.isDoNotSell(activity))
        assertEquals(listOf("all"), AppsFlyerLib.getInstance().sharingFilter)
        assertTrue(gdpr.shouldShowCCPAButton(activity))

        // Choice 0 through MRGSCCPA clears both the flag and the filter.
        MRGSCCPA.getInstance(activity).setCCPAUserPreference(0)
        assertFalse(AppLovinPrivacySettings.isDoNotSell(activity))
        assertTrue(AppsFlyerLib.getInstance().sharingFilter.isEmpty())
        // only 0 and 1 are choices
        MRGSCCPA.getInstance(activity).setCCPAUserPreference(2)
        // The stored value stays at the earlier 0, so the out-of-range 2 is dropped rather than
        // stored.
        assertEquals(0, gdpr.getCurrentCCPAUserPreference(activity))
        backend.stop()
    }
}
