/*
 * Helpers for launching the hub: a redirect scheme made from the package name, a check that a
 * browser package is installed, and the view intent used to open a URI.
 */
package games.my.mrgs.authentication.mygames.internal

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import games.my.mrgs.MRGSApplication

fun customRedirectScheme(): String {
    // Underscores become dots, e.g. "com.a_b" gives "com.a.b"; a null package name gives an empty
    // string.
    return MRGSApplication.getInstance().packageName?.replace(
        oldValue = "_", newValue = "."
    ) ?: ""
}

fun isBrowserPackageInstall(context: Context, browserPackage: String?): Boolean {
    return try {
        // Returns false for a null package, or for one the package manager can't find.
        browserPackage?.let {
            context.packageManager.getPackageInfo(it, 0)
            return true
        }
        false
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

fun getRedirectIntent(uri: Uri): Intent {
    // NEW_TASK is needed because tryToOpen starts this intent from the application context.
    return Intent(Intent.ACTION_VIEW, uri).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
