/*
 * Drives the COPPA age flow of CoppaIml from start to end. showCoppaFlowIfNeed opens a dialog
 * holding a web page, and the tests answer it by loading about:blank URLs that carry the page's
 * choices, such as age=underAged or action=checkConfirm. Each test starts from a reset CoppaIml
 * and GDPR, both set up with app id 1120 and a secret. The flow's outcome lands in results as
 * either a Reason or an error code. Parent mails live in emailStorage, which tests read and write
 * directly.
 */
package games.my.mrgs.coppa.internal

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import com.my.ifly.AppStart
import games.my.mrgs.MRGSError
import games.my.mrgs.coppa.MRGSCOPPA
import games.my.mrgs.coppa.MRGSCOPPAShowResult
import games.my.mrgs.coppa.MRGSCOPPAShowResult.Reason
import games.my.mrgs.coppa.MRGSCOPPAUserUnderage
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.internal.VersionHandler
import games.my.mrgs.internal.PrivacyUi.await
import games.my.mrgs.internal.PrivacyUi.click
import games.my.mrgs.internal.PrivacyUi.page
import games.my.mrgs.internal.PrivacyUi.webView
import games.my.mrgs.internal.SdkBackend
import games.my.mrgs.stub.BackendServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CoppaTest {
    private lateinit var backend: BackendServer
    private lateinit var activity: Activity
    /**
     * Read through a getter on each use, so it follows whatever instance MRGSCOPPA returns. The
     * cast throws if that instance is not a CoppaIml.
     */
    private val coppa get() = MRGSCOPPA.getInstance() as CoppaIml
    private val results = mutableListOf<Any?>()

    @Before
    fun start() {
        AppStart.startProcess()
        backend = SdkBackend.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        MRGSGDPR.getInstance().setup(activity, "1120", "secret")
        coppa.setUp("1120", "secret")
        coppa.isUnderage(activity)
        coppa.reset()
    }

    @After
    fun stop() {
        backend.stop()
    }

    /** The flow's outcome: the Reason, or the error's code. */
    private fun show(): Any? {
        results.clear()
        // Stores the result's Reason, or the error's code when there is no result; the !! throws
        // if both are null.
        coppa.showCoppaFlowIfNeed(activity) { result, error -> results.add(result?.reason ?: error!!.errorCode) }
        // Waiting stops either when the flow ends at once or when its dialog is up. A null from
        // show therefore means the dialog is waiting for the user.
        await { results.isNotEmpty() || ShadowDialog.getLatestDialog()?.isShowing == true }
        return results.firstOrNull()
    }

    private fun shownPage(): android.webkit.WebView {
        val web = webView(ShadowDialog.getLatestDialog())
        // Finds the WebView in the latest dialog and waits until its page has content, so later
        // clicks act on a loaded page.
        await { page(web).isNotEmpty() }
        return web
    }

    @Test
    fun anUserOverAgeIsLetThrough() {
        val listened = mutableListOf<MRGSCOPPAShowResult>()
        coppa.setOnShowResultListener(object : MRGSCOPPA.OnShowResultListener {
            override fun onShowFinished(result: MRGSCOPPAShowResult) {
                listened.add(result)
            }

            override fun onShowFailed(error: MRGSError) {}
        })
        try {
            assertNull(show())
            val web = shownPage()
            assertTrue(page(web).contains("How old are you?"))
            // Choosing over age ends the flow: the callback and the listener both get
            // USER_OVERAGED, the dialog closes, and the user is stored as not underage.
            click(web, "about:blank?age=overAged")
            assertEquals(listOf<Any>(Reason.USER_OVERAGED), results)
            assertEquals(Reason.USER_OVERAGED, listened[0].reason)
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            assertEquals(MRGSCOPPAUserUnderage.FALSE, coppa.isUnderage(activity))
        } finally {
            // The instance is shared across tests, so the listener is cleared in finally.
            coppa.setOnShowResultListener(null)
        }
    }

    @Test
    fun anUserUnderAgeNeedsAParentsConfirmation() {
        show()
        val web = shownPage()
        click(web, "about:blank?age=underAged")
        assertTrue(page(web).contains("Ask a parent"))
        // An address without @ is refused with an alert, and the page stays where it is.
        click(web, "about:blank?parentEmail=mum")
        assertEquals("Please enter a valid e-mail address.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // The @ is sent URL-encoded as %40, and the page then shows the decoded address. The mail
        // request to /coppa/1120/email carries an Authorization header that starts with MRGS and
        // the app id.
        click(web, "about:blank?parentEmail=mum%40example.com")
        await { page(web).contains("mum@example.com") }
        assertEquals("MRGS 1120:", backend.requests().last { it.path == "/coppa/1120/email" }.header("Authorization").substring(0, 10))
        // Before the parent confirms, the check reaches the back end but the flow does not finish.
        click(web, "about:blank?action=checkConfirm")
        await { backend.requests().any { it.path == "/coppa/1120/check" } }
        assertTrue(results.isEmpty())

        // the parent follows the mail's link
        val token = coppa.emailStorage.readEmails()[0].token
        // Opening the confirm link with the stored token acts as the parent's click, and the
        // server answers 200.
        assertEquals(200, (URL(backend.url() + "/coppa/confirm?token=$token").openConnection() as java.net.HttpURLConnection).responseCode)
        // The next check finishes with AGREEMENT_ACCEPTED, marks the user as underage, and stores
        // agreement version 1 in GDPR.
        click(web, "about:blank?action=checkConfirm")
        await { results.isNotEmpty() }
        assertEquals(listOf<Any>(Reason.AGREEMENT_ACCEPTED), results)
        assertEquals(MRGSCOPPAUserUnderage.TRUE, coppa.isUnderage(activity))
        assertEquals(1, MRGSGDPR.getInstance().getAgreedVersion(activity))
    }

    @Test
    fun anUserUnderAgeIsStoppedWhenRestricted() {
        // Restriction is a shared parameter, so it is turned back off in finally and later tests
        // see the default.
        coppa.parameters.isRestrictEnabled = true
        try {
            show()
            val web = shownPage()
            click(web, "about:blank?age=underAged")
            assertTrue(page(web).contains("not available for players under 13"))
            // action=back returns from the blocking page to the age question.
            click(web, "about:blank?action=back")
            assertTrue(page(web).contains("How old are you?"))
            // back on the first page closes the flow
            (ShadowDialog.getLatestDialog() as Dialog).onBackPressed()
            await { results.isNotEmpty() }
            // The flow ends through the callback with error code 5 rather than a Reason.
            assertEquals(listOf<Any>(5), results)
        } finally {
            coppa.parameters.isRestrictEnabled = false
        }
    }

    @Test
    fun decidesInOrderWhetherToAsk() {
        results.clear()
        // With no activity, the flow fails at once with code 1.
        coppa.showCoppaFlowIfNeed(null) { _, error -> results.add(error!!.errorCode) }
        await { results.isNotEmpty() }
        assertEquals(1, results[0])
        // An empty secret gives code 3, and the secret is restored right after.
        coppa.setUp("1120", "")
        assertEquals(3, show())
        coppa.setUp("1120", "secret")

        val storage = coppa.emailStorage
        // A stored mail together with an accepted adult answers USER_OVERAGED at once, without a
        // page.
        storage.writeEmails(listOf(Email.create("mum@example.com", "a-token")))
        storage.trackAcceptedAdultUser()
        assertEquals(Reason.USER_OVERAGED, show())
        coppa.reset()
        // After reset, a stored mail on its own reopens the flow at the mail page, with the
        // address shown.
        storage.writeEmails(listOf(Email.create("mum@example.com", "a-token")))
        assertNull(show())
        assertTrue(page(shownPage()).contains("mum@example.com"))
        ShadowDialog.getLatestDialog().dismiss()

        coppa.reset()
        // An accepted mail with agreement version 1 already stored answers NO_AGREEMENT_UPDATES.
        storage.trackAcceptedEmail()
        VersionHandler().setAgreedVersion(activity, 1, "Stand-in Publisher", false)
        assertEquals(Reason.NO_AGREEMENT_UPDATES, show())
        // After reset, the answer is AGREEMENT_ACCEPTED instead, again without a page.
        coppa.reset()
        assertEquals(Reason.AGREEMENT_ACCEPTED, show())
    }

    @Test
    fun anExpiredMailIsAskedForAgain() {
        // A timestamp of 1 lies far in the past, so the check treats this mail as expired.
        coppa.emailStorage.writeEmails(listOf(Email(JSONObject().put("email", "mum@example.com").put("token", "expired").put("timestamp", 1L))))
        show()
        val web = shownPage()
        click(web, "about:blank?action=checkConfirm")
        await { page(web).contains("Ask a parent") }
        // An expired mail brings an alert titled Time is up, returns to the mail entry page and
        // empties the stored mails.
        assertEquals("Time is up", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertTrue(coppa.emailStorage.readEmails().isEmpty())
    }

    /**
     * Wraps Robolectric's shadowOf for an AlertDialog, so the tests can read its title and
     * message.
     */
    private fun shadowOf(dialog: AlertDialog) = org.robolectric.Shadows.shadowOf(dialog)
}
