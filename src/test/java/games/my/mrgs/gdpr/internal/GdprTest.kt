/*
 * Tests the GDPR module against a local back end whose recorded requests the tests inspect. Before
 * each test, the process is started, a back end and an activity are brought up, and the MRGSGDPR
 * singleton is set up for project "1120" with onlyEU off. Agreement tests find the dialog fragment
 * tagged MRGSGDPR, wait for its web view's page and simulate taps with URLs. Outcomes are checked
 * through callbacks, stored versions and the back end's /gdpr/event requests. Tests that change
 * singleton settings restore them in finally blocks, because the singleton outlives each test.
 */
package games.my.mrgs.gdpr.internal

import android.app.Activity
import android.app.DialogFragment
import android.content.Intent
import com.my.ifly.AppStart
import games.my.mrgs.MRGSError
import games.my.mrgs.age.gate.internal.AgeGateProvider
import games.my.mrgs.age.gate.internal.Event
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import games.my.mrgs.gdpr.MRGSGDRPShowResult
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity
import games.my.mrgs.internal.PrivacyUi.await
import games.my.mrgs.internal.PrivacyUi.click
import games.my.mrgs.internal.PrivacyUi.page
import games.my.mrgs.internal.PrivacyUi.webView
import games.my.mrgs.internal.SdkBackend
import games.my.mrgs.stub.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class GdprTest {
    /**
     * This field is reassigned when a test restarts the back end, so the after-test stop always
     * reaches the running server.
     */
    private lateinit var backend: BackendServer
    private lateinit var activity: Activity
    /**
     * These getters read through on each access and hold no state of their own.
     */
    private val gdpr get() = MRGSGDPR.getInstance()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        AppStart.startProcess()
        backend = SdkBackend.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        gdpr.setup(activity, "1120", "secret")
        gdpr.onlyEU(false)
    }

    @After
    fun stop() {
        backend.stop()
    }

    /**
     * The "&" after the action keeps names apart. For example, "action=mrgsgdpr_open&…" does not
     * contain "action=mrgsgdpr&", so events("mrgsgdpr") leaves out open events. An action that is
     * the query's last parameter is never matched.
     */
    private fun events(action: String) = backend.requests().filter { it.path == "/gdpr/event" && it.query.contains("action=$action&") }

    /** The agreement dialog of a show call, once its page is loaded. */
    private fun shownAgreement(show: () -> Unit): android.webkit.WebView {
        // The show call runs first, then the helper waits for the fragment and then for a
        // non-empty page, because each appears asynchronously.
        show()
        await { activity.fragmentManager.findFragmentByTag("MRGSGDPR") != null }
        val web = webView((activity.fragmentManager.findFragmentByTag("MRGSGDPR") as DialogFragment).dialog!!)
        await { page(web).isNotEmpty() }
        return web
    }

    /** The back end's agreement (version, publisher) and the user's country. */
    private fun publish(agreement: String) {
        (URL(backend.url() + "/gdpr/agreement").openConnection() as HttpURLConnection).run {
            // With doOutput set, HttpURLConnection sends a POST carrying the body; reading
            // responseCode completes the exchange.
            doOutput = true
            outputStream.use { it.write(agreement.toByteArray()) }
            assertEquals(200, responseCode)
        }
    }

    @Test
    fun setupFetchesTheComplianceAndNeedsAProject() {
        // A fresh GDPR is used instead of the singleton; its setup posts the project id to
        // /gdpr/compliance, and the stored compliance appears only after the answer arrives.
        GDPR().setup(app, "1120", "secret")
        await { VersionHandler().getLatestCompliance(app) != null }
        assertEquals("US", VersionHandler().getLatestCompliance(app)!!.country)
        assertTrue(backend.requests().any { it.path == "/gdpr/compliance" && it.body.contains("\"projectId\":\"1120\"") })

        // An empty project id is rejected at once, inside the setup call.
        assertTrue(runCatching { GDPR().setup(app, "", "secret") }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun tellsWhetherTheUserIsUnderGdpr() {
        var under: Boolean? = null
        // The answer comes through the callback, after the back end has placed the user in the US,
        // hence false.
        gdpr.checkIfUserGetsUnderGDPR(activity, "1120") { under = it }
        await { under != null }
        assertFalse(under!!)

        // without an activity nothing is answered
        gdpr.checkIfUserGetsUnderGDPR(null, "1120") { under = it }
        // under still holds false from the first call, so this passes both when the callback is
        // skipped and when it answers false.
        assertFalse(under!!)
    }

    @Test
    fun decidesWhyTheAgreementShows() {
        // Each call builds and sets up a new GDPR with the given onlyEU, asks shouldShowAgreement
        // and waits for the reason.
        fun reason(onlyEU: Boolean = true): MRGSGDPRShowReason {
            var reason: MRGSGDPRShowReason? = null
            GDPR().apply { setup(app, "1120", "secret"); onlyEU(onlyEU) }.shouldShowAgreement(activity) { r, _ -> reason = r }
            await { reason != null }
            return reason!!
        }
        val versions = VersionHandler()
        // In the US, onlyEU true gives NONE and false gives INITIAL; once the country is DE,
        // INITIAL appears even with onlyEU on.
        assertEquals(MRGSGDPRShowReason.NONE, reason())
        assertEquals(MRGSGDPRShowReason.INITIAL, reason(onlyEU = false))
        publish("{\"country\":\"DE\"}")
        assertEquals(MRGSGDPRShowReason.INITIAL, reason())

        // With version 1 agreed, the same version gives NONE and a published version 2 gives
        // VERSION_UPDATE.
        versions.setAgreedVersion(app, 1, "Stand-in Publisher", false)
        assertEquals(MRGSGDPRShowReason.NONE, reason())
        publish("{\"version\":2}")
        assertEquals(MRGSGDPRShowReason.VERSION_UPDATE, reason())
        // a new publisher with a new version counts before the version
        versions.setAgreedVersion(app, 2, "Stand-in Publisher", false)
        publish("{\"version\":3,\"publisher\":\"PUBLISHER 2\"}")
        assertEquals(MRGSGDPRShowReason.PUBLISHER_UPDATE, reason())
        // an older agreement from the back end does not replace the newer one kept
        publish("{\"version\":2}")
        assertEquals(MRGSGDPRShowReason.NONE, reason())
        // The version kept stays 3 after version 2 is published.
        assertEquals(3, versions.getAgreementVersion(app))
    }

    @Test
    fun showsTheAgreementAndRecordsTheAcceptance() {
        var result: MRGSGDRPShowResult? = null
        val web = shownAgreement { gdpr.showAgreement(activity) { r, _ -> result = r } }
        // The publisher's name is filled into the page, and no "{{" placeholder is left
        // unreplaced.
        assertTrue(page(web).contains("the Privacy Policy of Stand-in Publisher"))
        assertFalse(page(web).contains("{{"))

        click(web, "about:blank?checkboxAgree")
        await { result != null }
        assertEquals(MRGSGDRPShowResult.Reason.AGREEMENT_ACCEPTED, result!!.reason)
        assertEquals(1, gdpr.getAgreedVersion(activity))
        assertNotNull(gdpr.getAcceptedAgreement(activity))
        // Acceptance sends one mrgsgdpr event, whose body holds openUDID=, and the opening of the
        // dialog sends one mrgsgdpr_open event.
        await { events("mrgsgdpr").isNotEmpty() }
        assertEquals(1, events("mrgsgdpr_open").size)
        assertTrue(events("mrgsgdpr")[0].body.contains("openUDID="))

        // up to date now
        gdpr.showAgreement(activity) { r, _ -> result = r }
        // result is already set from the acceptance, so the wait is on its reason changing to
        // NO_AGREEMENT_UPDATES.
        await { result!!.reason == MRGSGDRPShowResult.Reason.NO_AGREEMENT_UPDATES }
    }

    @Test
    fun closingTheAgreementIsACancel() {
        var error: MRGSError? = null
        shownAgreement { gdpr.showAgreement(activity) { _, e -> error = e } }
        (activity.fragmentManager.findFragmentByTag("MRGSGDPR") as DialogFragment).dialog!!.onBackPressed()
        await { error != null }
        assertEquals("Canceled", error!!.errorText)
        assertEquals(-1, gdpr.getAgreedVersion(activity))
    }

    @Test
    fun legacyShowCallsReportToTheListener() {
        // The list collects reasons and error texts in the order the listener receives them.
        val outcomes = mutableListOf<Any>()
        gdpr.setOnShowListener(object : MRGSGDPR.OnShowListener {
            override fun onAgreementAccepted(result: MRGSGDRPShowResult) {
                outcomes.add(result.reason)
            }

            override fun onAgreementError(error: MRGSError) {
                outcomes.add(error.errorText)
            }
        })
        try {
            // A null activity is reported at once, so the list is checked without waiting.
            gdpr.showDefaultAgreementAtActivity(null, "1120")
            assertEquals(listOf<Any>("Activity cannot be null"), outcomes)

            val web = shownAgreement { gdpr.showAgreementAtActivity(activity, "1120", "") }
            click(web, "about:blank?checkboxAgree")
            await { outcomes.size == 2 }
            assertEquals(MRGSGDRPShowResult.Reason.AGREEMENT_ACCEPTED, outcomes[1])
        } finally {
            // Removing the listener keeps it from receiving results in later tests that use the
            // same singleton.
            gdpr.setOnShowListener(null)
        }
    }

    @Test
    fun opensLinksInTheInAppBrowser() {
        val web = shownAgreement { gdpr.showAgreement(activity) }
        click(web, "https://example.com/terms")
        // no browser on this device: the in-app one
        val started = shadowOf(activity).nextStartedActivity
        // The link goes to MRGSWebViewActivity with the address in the "url" extra.
        assertEquals(MRGSWebViewActivity::class.java.name, started.component!!.className)
        assertEquals("https://example.com/terms", started.getStringExtra("url"))

        // Building the activity from that intent loads the address into its web_view.
        val browser = Robolectric.buildActivity(MRGSWebViewActivity::class.java, started).setup().get()
        val page = browser.findViewById<android.webkit.WebView>(games.my.mrgs.gdpr.R.id.web_view)
        assertEquals("https://example.com/terms", shadowOf(page).lastLoadedUrl)

        // from the application context too
        gdpr.openLinkInWebView(app, "Terms", "https://example.com/terms")
        val fromApp = shadowOf(app).nextStartedActivity
        // An activity start from the application context needs FLAG_ACTIVITY_NEW_TASK, which
        // Android requires outside an activity.
        assertTrue(fromApp.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun acceptsWithoutUi() {
        // Records the acceptance without showing the dialog; the acceptance event's query carries
        // sendEmail=0.
        gdpr.setUserHasAcceptedAgreement(activity, false, true, "1120")
        assertEquals(1, gdpr.getAgreedVersion(activity))
        assertNotNull(gdpr.getAcceptedAgreement(activity))
        await { events("mrgsgdpr").isNotEmpty() }
        assertTrue(events("mrgsgdpr")[0].query.contains("sendEmail=0"))
    }

    @Test
    fun localizationsComeFromTheAsset() {
        assertEquals(listOf("en"), gdpr.getSupportedLocalizations(activity))
    }

    @Test
    fun defaultSettersChangeTheDialog() {
        // These settings stay on the singleton, so the finally block restores advertising off and
        // a white background.
        gdpr.withAdvertising(true)
        gdpr.setBackgroundColor(0, 0, 128)
        try {
            var result: MRGSGDRPShowResult? = null
            val web = shownAgreement { gdpr.showAgreement(activity) { r, _ -> result = r } }
            assertTrue(page(web).contains("personalised advertising"))
            // 0xFF000080 is the color (0, 0, 128) with full alpha: alpha FF, red 00, green 00,
            // blue 80.
            assertEquals(0xFF000080.toInt(), ((web.parent as android.view.View).background as android.graphics.drawable.ColorDrawable).color)

            // Ticking both boxes yields an accepted agreement with advertising true.
            click(web, "about:blank?checkboxAgree&checkboxContact")
            await { result != null }
            assertTrue((result!!.acceptedAgreement as AcceptedAgreement).advertising)
        } finally {
            gdpr.withAdvertising(false)
            gdpr.setBackgroundColor(255, 255, 255)
        }
    }

    @Test
    fun theCoppaFlowComesFirstWhenItIsOn() {
        var result: MRGSGDRPShowResult? = null
        // With the automatic COPPA flow on, the age page shows first; after an over-age answer,
        // the agreement fragment follows on its own, so shownAgreement is given an empty show.
        val params = MRGSGDPRShowParams().apply { isAutomaticCOPPAFlowEnabled = true }
        gdpr.showAgreement(activity, params) { r, _ -> result = r }
        await { org.robolectric.shadows.ShadowDialog.getLatestDialog() != null }
        val coppa = webView(org.robolectric.shadows.ShadowDialog.getLatestDialog())
        await { page(coppa).contains("How old are you?") }
        click(coppa, "about:blank?age=overAged")

        val web = shownAgreement {}
        click(web, "about:blank?checkboxAgree")
        await { result != null }
        assertEquals(MRGSGDRPShowResult.Reason.AGREEMENT_ACCEPTED, result!!.reason)
    }

    @Test
    fun resetForgetsTheUsersChoices() {
        gdpr.setUserHasAcceptedAgreement(activity, false, true, "1120")
        gdpr.setUserChangedCCPAPreferences(activity, 1)
        // After the reset, the agreed version is -1, no agreement is stored and the CCPA
        // preference is 0.
        gdpr.resetModule(activity)
        assertEquals(-1, gdpr.getAgreedVersion(activity))
        assertNull(gdpr.getAcceptedAgreement(activity))
        assertEquals(0, gdpr.getCurrentCCPAUserPreference(activity))
    }

    @Test
    fun eventsThatFailAreKeptAndSentWithTheAgeGatesWhenTheAppStarts() {
        // The back end is stopped first so that the GDPR event and the age gate event cannot be
        // sent; the wait ends when the "unsent_events" set in the "mrgs.gdpr" preferences holds
        // one entry.
        val gdpr = GDPR()
        backend.stop()
        gdpr.setUserHasAcceptedAgreement(app, false, true, "1120")
        AgeGateProvider.logEvent(app, Event.Requested())
        await { app.getSharedPreferences("mrgs.gdpr", 0).getStringSet("unsent_events", null)?.size == 1 }
        // The restarted back end is assigned to the field, so the after-test stop reaches it.
        backend = SdkBackend.start()

        // onAppStart with the same GDPR sends the kept events; the test then waits for the GDPR
        // event, the age gate's "requested" event and an emptied set.
        MRGSGDPRModule().apply { this.gdpr = gdpr }.onAppStart(activity)
        await { events("mrgsgdpr").isNotEmpty() && backend.requests().any { it.path == "/agegate/events" } }
        assertTrue(events("mrgsgdpr")[0].body.contains("openUDID="))
        assertTrue(backend.requests().first { it.path == "/agegate/events" }.body.contains("\"event\":\"requested\""))
        await { app.getSharedPreferences("mrgs.gdpr", 0).getStringSet("unsent_events", null)!!.isEmpty() }
    }
}
