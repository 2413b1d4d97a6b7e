/*
 * Runs the GDPR, COPPA, CCPA and age gate calls in sequence inside one Robolectric test, printing
 * each step and its outcome rather than asserting on it. Each step waits with await until its
 * dialog, page or callback appears, because the SDK answers asynchronously. The page's web view is
 * driven by PrivacyUi: page reads its HTML and click hands it a URL to navigate to. The test
 * shares the MRGSGDPR and MRGSCOPPA singletons with every other test in the JVM, so it resets the
 * GDPR module and the COPPA state before reusing them.
 */
package games.my.mrgs.gdpr

import android.app.Activity
import android.app.DialogFragment
import com.applovin.sdk.AppLovinPrivacySettings
import com.appsflyer.AppsFlyerLib
import com.my.ifly.AppStart
import games.my.mrgs.age.gate.MRGSAgeGate
import games.my.mrgs.coppa.MRGSCOPPA
import games.my.mrgs.coppa.internal.CoppaIml
import games.my.mrgs.internal.PrivacyUi.await
import games.my.mrgs.internal.PrivacyUi.click
import games.my.mrgs.internal.PrivacyUi.page
import games.my.mrgs.internal.PrivacyUi.webView
import games.my.mrgs.internal.SdkBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/**
 * README example: the privacy calls as the game makes them, against the back-end stand-in: the
 * GDPR agreement shown and accepted, COPPA's birthday page answered over and under age (then a
 * parent's confirmation), a CCPA choice reaching the ad SDKs, an age range requested.
 * Run it with: mvn -B -q test -Dtest=PrivacyExample
 */
@RunWith(RobolectricTestRunner::class)
class PrivacyExample {
    /**
     * Keeps what follows the first <body>, drops everything from the first <script to the last
     * </script>, turns each tag into a space, collapses whitespace runs and trims. For example,
     * "<body><p>Hi</p><p>there</p>" becomes " Hi  there " and then "Hi there".
     */
    private fun text(html: String) = html.substringAfter("<body>").replace(Regex("<script.*</script>", RegexOption.DOT_MATCHES_ALL), "")
        .replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()

    @Test
    fun run() {
        AppStart.startProcess()
        val backend = SdkBackend.start()
        // setup() takes the activity through create, start and resume, so it can host the dialog
        // fragment and the COPPA dialog.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val gdpr = MRGSGDPR.getInstance()
        gdpr.setup(activity, "1120", "secret")
        gdpr.onlyEU(false) // the stand-in places the user in the US

        println("== GDPR: showAgreement")
        gdpr.showAgreement(activity) { result, error -> println("== GDPR result: ${result ?: error}") }
        // showAgreement returns before the dialog fragment is attached, so the test polls for the
        // fragment tagged MRGSGDPR before reading its web view.
        await { activity.fragmentManager.findFragmentByTag("MRGSGDPR") != null }
        val agreement = webView((activity.fragmentManager.findFragmentByTag("MRGSGDPR") as DialogFragment).dialog!!)
        await { page(agreement).isNotEmpty() }
        println("== the page: " + text(page(agreement)))
        println("== the user ticks the box and taps Accept")
        // The tick and the Accept tap are simulated by handing the web view this URL; the
        // acceptance is stored asynchronously, hence the wait on the agreed version.
        click(agreement, "about:blank?checkboxAgree")
        await { gdpr.getAgreedVersion(activity) == 1 }
        println("== agreed version ${gdpr.getAgreedVersion(activity)}: ${gdpr.getAcceptedAgreement(activity)}")
        // Clears the agreed version, the accepted agreement and the CCPA preference so that later
        // steps and tests start without an agreement.
        gdpr.resetModule(activity)

        val coppa = MRGSCOPPA.getInstance()
        for (answer in listOf("overAged", "underAged")) {
            println("== COPPA: showCoppaFlowIfNeed, the user answers $answer")
            (coppa as CoppaIml).reset()
            var done = false
            coppa.showCoppaFlowIfNeed(activity) { result, error -> println("== COPPA result: ${result ?: error}"); done = true }
            await { ShadowDialog.getLatestDialog()?.isShowing == true }
            val web = webView(ShadowDialog.getLatestDialog())
            await { page(web).isNotEmpty() }
            println("== the page: " + text(page(web)))
            click(web, "about:blank?age=$answer")
            // An under-age answer leads to a parent e-mail page; once the address shows on the
            // page, the first stored e-mail's token is confirmed over HTTP and checkConfirm lets
            // the flow finish.
            if (answer == "underAged") {
                println("== the page: " + text(page(web)))
                click(web, "about:blank?parentEmail=mum%40example.com")
                await { page(web).contains("mum@example.com") }
                println("== the page: " + text(page(web)))
                val token = coppa.emailStorage.readEmails()[0].token
                println("== the parent opens the mail's link: " + (URL(backend.url() + "/coppa/confirm?token=$token").readText()))
                click(web, "about:blank?action=checkConfirm")
            }
            // done is set only by the callback, so this wait ends once the flow reports a result
            // or an error.
            await { done }
            println("== underage: ${coppa.isUnderage(activity)}")
        }

        println("== CCPA: the user opts out of the sale of their data")
        // Preference 1 is the opt-out; the printout shows what AppLovin and AppsFlyer report
        // afterwards.
        gdpr.setUserChangedCCPAPreferences(activity, 1)
        println("== CCPA preference ${gdpr.getCurrentCCPAUserPreference(activity)}, AppLovin do-not-sell: ${AppLovinPrivacySettings.isDoNotSell(activity)}, AppsFlyer sharing filter: ${AppsFlyerLib.getInstance().sharingFilter}")

        println("== age gate: requestAgeRange")
        var answered = false
        MRGSAgeGate.getInstance().requestAgeRange(activity) { response, error -> println("== age range: ${response ?: error}"); answered = true }
        await { answered }
        // Stops the back end started at the top of the test.
        backend.stop()
    }
}
