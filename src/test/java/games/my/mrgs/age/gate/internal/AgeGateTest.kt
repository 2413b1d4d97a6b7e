/*
 * Tests MRGSAgeGate's age-range request under Robolectric. Before each test the process and back
 * end start and the gate is set up on a new activity. request turns the callback-based
 * requestAgeRange into a blocking call that returns either the response or the error. loggedEvents
 * reads the event log the gate keeps in its shared preferences. One test registers Sandbox as a
 * content provider whose single row the gate reads.
 */
package games.my.mrgs.age.gate.internal

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.my.ifly.AppStart
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSError
import games.my.mrgs.age.gate.MRGSAgeGate
import games.my.mrgs.age.gate.MRGSAgeRangeLegalStatus
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import games.my.mrgs.internal.PrivacyUi.await
import games.my.mrgs.internal.SdkBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgeGateTest {
    private lateinit var activity: Activity

    @Before
    fun start() {
        AppStart.startProcess()
        SdkBackend.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        MRGSAgeGate.getInstance().setUp(activity, "1120", "secret")
    }

    private fun request(): Any {
        var answer: Any? = null
        // The callback keeps whichever of response and error is non-null; await polls until one
        // arrives, and the !! relies on that.
        MRGSAgeGate.getInstance().requestAgeRange(activity) { response, error -> answer = response ?: error }
        await { answer != null }
        return answer!!
    }

    private fun loggedEvents() = activity.getSharedPreferences("mrgs.agegate", 0).getString("events", "")!!

    @Test
    fun googlePlayHasNoAgeSignalHere() {
        // With no Sandbox registered, the request fails in the agesignals domain with
        // PLAY_STORE_NOT_FOUND, and the log must hold a requested event and code -2.
        val error = request() as MRGSError
        assertEquals("com.google.android.play.agesignals", error.domain)
        assertEquals(ResponseStatus.PLAY_STORE_NOT_FOUND.code, error.errorCode)
        assertTrue(loggedEvents().contains("\"event\":\"requested\""))
        assertTrue(loggedEvents().contains("\"code\":-2"))
    }

    /** The test app of the age gate's sandbox: answers as the platform would. */
    class Sandbox : ContentProvider() {
        /**
         * Returns one row whose responseStatus comes from the companion's status. installId echoes
         * the platform query parameter, so platform=google gives install-google.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf("responseStatus", "userStatus", "installId", "ageLower", "ageUpper", "mostRecentApprovalDate")).apply {
                addRow(arrayOf<Any?>(status, "SUPERVISED", "install-" + uri.getQueryParameter("platform"), 13, 15, "2025-03-01T10:00:00.000+01:00"))
            }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Shared by every Sandbox instance and kept between requests, so a test sets it before
             * each request.
             */
            var status = "NO_ERROR"
        }
    }

    @Test
    fun theSandboxAnswersFirst() {
        // Registers Sandbox under the authority the gate queries before any request is made.
        Robolectric.setupContentProvider(Sandbox::class.java, "mrgs_app_age_gate_sandbox")
        Sandbox.status = "NO_ERROR"
        val response = request() as MRGSAgeRangeResponse
        assertEquals(MRGSAgeRangeLegalStatus.SUPERVISED, response.userLegalStatus)
        assertEquals("install-google", response.installId)
        assertEquals(13, response.ageLower)
        // The approval timestamp string, which carries a +01:00 offset, is expected back as epoch
        // milliseconds.
        assertEquals(1740819600000L, response.mostRecentApprovalDate)
        // The legal status is also stored in user defaults, and the last response in the gate's
        // own preferences.
        assertTrue(MRGS.getUserDefaults("age_gate.legal_status", "").contains("\"status\":\"supervised\""))
        assertTrue(activity.getSharedPreferences("mrgs.agegate", 0).getString("last_response", "")!!.contains("install-google"))

        // An error status from the sandbox makes the next request fail with that status's code.
        Sandbox.status = "PLAY_STORE_VERSION_OUTDATED"
        assertEquals(ResponseStatus.PLAY_STORE_VERSION_OUTDATED.code, (request() as MRGSError).errorCode)
    }

    @Test
    fun setUpNeedsAProject() {
        // An empty project id is rejected with IllegalArgumentException.
        assertTrue(runCatching { MRGSAgeGate.getInstance().setUp(activity, "", "secret") }.exceptionOrNull() is IllegalArgumentException)
    }
}
