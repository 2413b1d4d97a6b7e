/*
 * Shows PlayableAdsFragment inside its own activity. start puts the given bundle into an intent as
 * extras and launches it through a wrapper that logs the call. onCreate gives those extras to the
 * fragment as its arguments and shows it through the platform fragment manager, tagged with the
 * simple name of PlayableAdsController.
 */
package games.my.mrgs.advertising.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.safedk.android.utils.Logger
import games.my.mrgs.advertising.internal.controllers.PlayableAdsController

internal class PlayableAdsActivity : Activity() {

    companion object {
        @JvmStatic
        fun start(context: Context, arguments: Bundle) {
            Intent(context, PlayableAdsActivity::class.java).also {
                // Needed because the given context may not be an Activity, for example an
                // application context.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                it.putExtras(arguments)
                safedk_Context_startActivity(context, it)
            }
        }

        @JvmStatic
        fun safedk_Context_startActivity(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen follows the user's orientation preference.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER

        // newFragmentInstance may return null, in which case no arguments are set and nothing is
        // shown.
        val fragment: PlayableAdsFragment? = PlayableAdsFragment
            .newFragmentInstance()
            .also { f ->
                intent.extras?.let { f?.arguments = it }
            }

        fragment?.show(fragmentManager, PlayableAdsController::class.java.simpleName)
    }
}
