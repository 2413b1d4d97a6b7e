/*
 * Checks that asking for the store country fails when Google Play billing is absent, and that no
 * country code is saved. Only the SDK's start is needed, so its back end is stopped at once. The
 * request runs in a coroutine on the Default dispatcher, and the test polls until it has a result.
 */
package games.my.mrgs.internal.store

import com.my.ifly.AppStart
import games.my.mrgs.billing.BillingRecorder
import games.my.mrgs.internal.SdkBackend
import games.my.mrgs.internal.utils.DeviceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountryStoreProviderTest {
    /** The SDK's start set the provider up; Google Play's billing service is absent under Robolectric. */
    @Test
    fun withoutGooglePlayTheStoreCountryIsAFailureAndNothingIsSaved() {
        SdkBackend.start().stop()
        AppStart.startProcess()
        var result: Result<StoreCountryCode>? = null
        CoroutineScope(Dispatchers.Default).launch { result = CountryStoreProvider.requestCountryCode() }
        BillingRecorder.await { result != null }
        assertTrue(result!!.isFailure)
        assertNull(DeviceUtils.getGPStoreCountryCode())
    }
}
