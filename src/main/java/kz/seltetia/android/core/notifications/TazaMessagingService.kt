/*
 * Receives Firebase Cloud Messaging callbacks. New tokens go to TazaPush.onNewToken. Each received
 * message first triggers TazaPush.onMessage and is then posted as a local notification. A tap on
 * that notification brings MainActivity forward and passes on the message's section value.
 */
package kz.seltetia.android.core.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kz.seltetia.android.MainActivity
import kz.seltetia.android.R

/**
 * Приём FCM. Сообщение, пришедшее при открытом приложении, показывается здесь; нажатие
 * открывает MainActivity с extra "section" из данных сообщения (shift | report).
 */
class TazaMessagingService : FirebaseMessagingService() {
    /**
     * If no hook is set, the new token is dropped here.
     */
    override fun onNewToken(token: String) {
        TazaPush.onNewToken?.invoke(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        TazaPush.onMessage?.invoke()
        // The title is taken from the notification payload, then from the data key "title", then
        // from the app name. The body has no fallback and may be null.
        val title = message.notification?.title ?: message.data["title"] ?: getString(R.string.app_name)
        val body = message.notification?.body ?: message.data["body"]
        notify(this, title, body, message.data["section"])
    }

    companion object {
        private const val CHANNEL = "taza"

        /**
         * The function lives in the companion object and needs only a Context, so it can post a
         * notification without a service instance.
         */
        fun notify(context: Context, title: String, body: String?, section: String?) {
            val manager = NotificationManagerCompat.from(context)
            // The channel is created on every call. Creating it again with the same id keeps the
            // channel that already exists, including its importance.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Уведомления", NotificationManager.IMPORTANCE_DEFAULT),
            )
            // The low 32 bits of the current time serve as both the notification id and the
            // PendingIntent request code. Later notifications therefore do not replace earlier
            // ones, and each tap keeps its own section extra.
            val id = System.currentTimeMillis().toInt()
            // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top of the task receives
            // the intent through onNewIntent, and no second copy is started.
            val intent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .apply { section?.let { putExtra("section", it) } }
            // FLAG_IMMUTABLE stops other apps from changing the intent. FLAG_UPDATE_CURRENT
            // refreshes the extras if a PendingIntent with the same request code already exists.
            val tap = PendingIntent.getActivity(
                context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build()
            manager.notify(id, notification)
        }
    }
}
