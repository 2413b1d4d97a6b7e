/*
 * Opens authorization pages in a Custom Tab. getCustomTabBrowserPackage picks a browser package in
 * stages: none on devices that report a certain system feature, then the library's pick among
 * installed http handlers, then the first known browser that offers a Custom Tabs service. Failing
 * all of those, it returns a sentinel value that tells launchCustomTabForResult to let the system
 * choose. launchCustomTabForResult starts the tab for a result, pinned to the chosen package
 * unless it is that sentinel. defaultDeeplinkScheme derives a return-link scheme from the app's
 * package name.
 */
package games.my.mrgs.internal

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.content.pm.ResolveInfo
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.core.app.ActivityCompat
import com.safedk.android.utils.Logger
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSLog

/**
 * Computed on first access, so a package name com.my_game becomes mygms-com.my.game. An empty
 * package name throws IllegalStateException, and lazy runs the initializer again on the next read.
 */
val defaultDeeplinkScheme by lazy {
    val baseDeeplinkScheme = MRGSApplication.getInstance().packageName
        ?.replace("_", ".")
        .takeUnless { it.isNullOrEmpty() }
        ?: error("baseDeeplinkScheme cannot be null or empty")
    "mygms-$baseDeeplinkScheme"
}

private val BROWSERS_PACKAGES = arrayOf(
    "com.android.chrome", //Chrome
    "com.chrome.beta", //Chrome Beta
    "com.chrome.dev", //Chrome Dev
    "com.sec.android.app.sbrowser", //Samsung Internet
    "com.huawei.browser", //Huawei Browser
    "org.mozilla.firefox", //Firefox
    "org.mozilla.firefox_beta", //Firefox Beta
    "org.mozilla.focus", //Firefox Focus
    "org.mozilla.fenix", //Firefox Nightly
    "com.opera.gx", //Opera GX
    "com.opera.browser", //Opera
    "com.opera.browser.beta", //Opera Beta
    "com.opera.mini.native", //Opera Mini
    "com.opera.mini.native.beta", //Opera Mini Beta
    "com.brave.browser", //Brave
    "com.brave.browser_beta", //Brave Beta
    "com.brave.browser_nightly", //Brave Nightly
    "com.vivaldi.browser", //Vivaldi
    "com.vivaldi.browser.snapshot", //Vivaldi Snapshot
    "com.vivaldi.browser.automotive", //Vivaldi Automotive
    "org.torproject.torbrowser", //Tor Browser
    "org.torproject.torbrowser_alpha", //Tor Browser Alpha
    "com.ecosia.android", //Ecosia
    "com.mi.globalbrowser.mini", //Mint Browser
    "com.duckduckgo.mobile.android" //DuckDuckGo
)

fun getCustomTabBrowserPackage(context: Context): String? {
    val packageManager = context.packageManager
    if (packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")) {
        // No custom tab on devices that report this system feature
        return null
    }

    val installedBrowsers = getDefaultBrowsers(context)
    MRGSLog.d("MRGS found installed browsers: ${installedBrowsers.size}")

    // The library returns one of these packages that supports Custom Tabs, or null when none of
    // them does.
    var packageName = CustomTabsClient.getPackageName(context, installedBrowsers)
    if (!packageName.isNullOrEmpty()) {
        MRGSLog.d("MRGSAuthentication, found default browser with custom tab: $packageName")
        return packageName
    }

    // As a fallback, this lists every package that exposes a Custom Tabs service, whether or not
    // it handles http links.
    val customTabsServices: List<String> = packageManager
        .queryIntentServices(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0)
        .mapNotNull { it?.serviceInfo?.packageName }
    MRGSLog.d("MRGS found browsers with custom tab: $customTabsServices")

    if (customTabsServices.isNotEmpty()) {
        // Returns the first known browser, in the set's iteration order, that also exposes the
        // service.
        for (browser in BROWSERS_PACKAGES.toHashSet()) {
            if (customTabsServices.contains(browser)) {
                packageName = browser
                MRGSLog.d("MRGS browser($packageName will be used")
                return packageName
            }
        }
    }

    // The sentinel comes back whenever either list is non-empty but no package was chosen; null
    // comes back only when both lists are empty.
    return if (installedBrowsers.isEmpty() && customTabsServices.isEmpty()) {
        MRGSLog.d("MRGS There are not browsers with custom tabs")
        null
    } else {
        MRGSLog.d("MRGS no browsers were chosen, allow system anything.")
        "games.my.mrgs.BROWSER_SYSTEM_CHOICE"
    }
}

private fun getDefaultBrowsers(context: Context): List<String> {
    val packageManager = context.packageManager

    val browserIntent = Intent().apply {
        action = Intent.ACTION_VIEW
        addCategory(Intent.CATEGORY_BROWSABLE)
        // A bare http URI matches any app that accepts plain web links, so the result is the list
        // of browser candidates.
        data = Uri.fromParts("http", "", null)
    }

    // Flags of 0 return all matching activities, not only the default one.
    val resolveInfos: List<ResolveInfo> = packageManager.queryIntentActivities(browserIntent, 0)
    return resolveInfos.mapNotNull { it.activityInfo?.packageName }
}

fun launchCustomTabForResult(
    activity: Activity,
    uri: Uri,
    requestCode: Int,
    browserPackage: String
): Boolean {
    val customTabsIntent = CustomTabsIntent.Builder().build()
    customTabsIntent.intent.data = uri
    // With the sentinel, the package stays unset, so the system picks a handler or shows a
    // chooser.
    if (browserPackage != "games.my.mrgs.BROWSER_SYSTEM_CHOICE") {
        customTabsIntent.intent.setPackage(browserPackage)
    }

    // Only a missing handler is caught and reported as false; true means the start call returned
    // without that exception.
    try {
        safedk_ActivityCompat_startActivityForResult(
            activity,
            customTabsIntent.intent,
            requestCode,
            customTabsIntent.startAnimationBundle
        )
    } catch (e: ActivityNotFoundException) {
        MRGSLog.error("launchCustomTabForResult failed, cause: ", e)
        return false
    }

    return true
}

// Logged call wrapper for ActivityCompat.startActivityForResult
fun safedk_ActivityCompat_startActivityForResult(
    activity: Activity,
    intent: Intent?,
    requestCode: Int,
    options: Bundle?
) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/core/app/ActivityCompat;->startActivityForResult(Landroid/app/Activity;Landroid/content/Intent;ILandroid/os/Bundle;)V")
    // A null intent is ignored without an error.
    if (intent == null) {
        return
    }
    ActivityCompat.startActivityForResult(activity, intent, requestCode, options)
}
