/*
 * Keeps an ongoing notification up while an authorization session runs. A start command must carry
 * ACTION_START_SESSION, and any other command stops the service at once. A valid command builds a
 * low-importance notification, which can reopen the activity named in EXTRA_RETURN_ACTIVITY, and
 * promotes the service to the foreground. The shared isRunning flag is set on start and cleared in
 * onDestroy, which also removes the notification.
 */
package games.my.mrgs.internal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import games.my.mrgs.MRGSLog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Foreground service that shows a notification while an authorization session is in progress.
 */
internal class AuthHelperForegroundService : Service() {

    override fun onCreate() {
        super.onCreate()
        // The channel is created before any notification is built, because from API 26 a
        // notification whose channel does not exist cannot be shown.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action != ACTION_START_SESSION) {
            stopSelf()
            // START_NOT_STICKY keeps the system from recreating the service after it is killed.
            return START_NOT_STICKY
        }
        val notification = buildNotification(intent?.getStringExtra(EXTRA_RETURN_ACTIVITY))
        startInForeground(notification)
        isRunning.set(true)
        MRGSLog.d("AuthHelperForegroundService start.")
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Both timeout callbacks end the service when the system reports that its foreground time
     * limit has run out.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf()
    }

    override fun onTimeout(startId: Int) {
        stopSelf()
    }

    override fun onDestroy() {
        isRunning.set(false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        MRGSLog.d("AuthHelperForegroundService stop.")
        super.onDestroy()
    }

    private fun startInForeground(notification: Notification) {
        // From API 34 the foreground type has to be passed explicitly. The short-service type used
        // here has a time limit, which is reported through onTimeout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Authorization",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Hình ảnh hiển thị trong khi quá trình xác thực đang diễn ra."
            setShowBadge(false)
        }

        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(channel)
    }

    private fun buildNotification(returnActivity: String?): Notification {
        val pendingIntent = buildContentIntent(returnActivity)
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle("Đang tiến hành phê duyệt")
            .setContentText("Chờ cho đến khi hoàn tất đăng nhập.")
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    private fun buildContentIntent(returnActivity: String?): PendingIntent? {
        if (returnActivity.isNullOrEmpty()) return null

        return try {
            // The activity class is loaded by its name from the extra. An unknown name is logged
            // and yields null, which leaves the notification without a tap action, as an empty
            // name does.
            val returnActivityClass = Class.forName(returnActivity)
            Intent(this, returnActivityClass).apply {
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward
                // instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }.let { intent ->
                PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
        } catch (e: ClassNotFoundException) {
            MRGSLog.d("AuthHelperForegroundService: " + e)
            null
        }
    }

    companion object {
        const val NOTIFICATION_CHANNEL_ID = "mrgs_auth_session"
        const val NOTIFICATION_ID = 15
        const val ACTION_START_SESSION = "games.my.mrgs.auth.ACTION_START_SESSION"
        const val EXTRA_RETURN_ACTIVITY = "return_activity"

        private val isRunning = AtomicBoolean(false)
    }
}
