/*
 * Launches a given Intent for a result and hands the outcome to a caller through a ResultReceiver.
 * start() puts the Intent and the receiver into one bundle extra and starts this activity.
 * onCreate unpacks them and launches the Intent, and the launcher callback sends back the result
 * code and the returned data before finishing. wasResultSent makes sure the receiver is told at
 * most once, either by that callback or by onDestroy with RESULT_CANCELED if the activity is
 * destroyed first.
 */
package games.my.mrgs.authentication.google.play.internal.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.BundleCompat

import com.safedk.android.utils.Logger

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService

import java.util.concurrent.atomic.AtomicBoolean

class MRGSGpgSavedGamesProxyActivity : AppCompatActivity() {
    private var extraData: Bundle? = null
    private var resultReceiver: ResultReceiver? = null
    private val wasResultSent = AtomicBoolean(false)

    /**
     * Registered as a property initializer, which the Activity Result API requires before the
     * activity is STARTED; after recreation it reattaches, so a result still pending is delivered
     * here.
     */
    private val launcher: ActivityResultLauncher<Intent> = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (wasResultSent.compareAndSet(false, true)) {
            val bundle = Bundle().apply {
                // The returned Intent, which may be null, is stored under the data key so the
                // receiver can read it back.
                putParcelable(EXTRA_DATA_VALUE_KEY, result.data)
            }
            resultReceiver?.send(result.resultCode, bundle)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MRGSLog.d("MRGSGpgSavedGamesProxyActivity#onCreate")
        if (!MRGService.getInstance().isInitialized) {
            Log.d("MRGSGpgSavedGamesProxyActivity", "MRGService is not initialized yet")
            finish()
            return
        }
        // Only a fresh start launches the Intent; on recreation the launch is already pending, so
        // the receiver is only re-read for the callback and for onDestroy.
        if (savedInstanceState == null) {
            extraData = this.intent?.getBundleExtra(EXTRA_DATA_KEY)
            // Each validation failure finishes while resultReceiver is still null, so onDestroy
            // sends nothing and the caller gets no callback.
            if (extraData == null || extraData!!.isEmpty()) {
                MRGSLog.error("MRGSGpgSavedGamesProxyActivity extra data cannot be null or empty.")
                finish()
                return
            }
            val intentToLaunch: Intent? = BundleCompat.getParcelable(extraData!!, EXTRA_INTENT_TO_LAUNCH, Intent::class.java)
            if (intentToLaunch == null) {
                MRGSLog.error("MRGSGpgSavedGamesProxyActivity intentToLaunch cannot be null.")
                finish()
                return
            }
            resultReceiver = BundleCompat.getParcelable(extraData!!, RESULT_RECEIVER, ResultReceiver::class.java)
            if (resultReceiver == null) {
                MRGSLog.error("MRGSGpgSavedGamesProxyActivity resultReceiver cannot be null.")
                finish()
                return
            }
            launcher.launch(intentToLaunch)
        } else {
            extraData = this.intent?.getBundleExtra(EXTRA_DATA_KEY)
            resultReceiver = extraData?.let { BundleCompat.getParcelable(it, RESULT_RECEIVER, ResultReceiver::class.java) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs when no result was delivered and the activity is not being recreated. The caller
        // then gets RESULT_CANCELED with a null bundle.
        if (!isChangingConfigurations && wasResultSent.compareAndSet(false, true)) {
            MRGSLog.error("MRGSGpgSavedGamesProxyActivity#onDestroy")
            resultReceiver?.send(Activity.RESULT_CANCELED, null)
        }
    }

    companion object {
        private const val EXTRA_DATA_KEY = "data"
        private const val EXTRA_DATA_VALUE_KEY = "data"
        private const val EXTRA_INTENT_TO_LAUNCH = "intent_to_launch"
        private const val RESULT_RECEIVER = "result_receiver"

        fun start(context: Context, intentToLaunch: Intent, resultReceiver: ResultReceiver) {
            val intent = Intent(context, MRGSGpgSavedGamesProxyActivity::class.java)
            val data = Bundle().apply {
                putParcelable(EXTRA_INTENT_TO_LAUNCH, intentToLaunch)
                putParcelable(RESULT_RECEIVER, resultReceiver)
            }
            intent.putExtra(EXTRA_DATA_KEY, data)
            safedk_Context_startActivity(context, intent)
        }

        /**
         * Logs the call, then forwards it to Context.startActivity; a null intent returns without
         * starting anything.
         */
        fun safedk_Context_startActivity(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
