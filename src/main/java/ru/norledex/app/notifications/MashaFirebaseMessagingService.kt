/*
 * Receives Firebase push events and turns each message that has a body into a system notification
 * that opens MainActivity on the requested screen. Both token callbacks hand registration to
 * PushRegistrationManager on a background coroutine scope. Messages in the schedule category also
 * queue a schedule sync. They are posted on the reminder channel with high importance, public
 * visibility and notification IDs taken from TrainingReminderReceiver. All other messages go to
 * this service's own channel, under an ID derived from their text.
 */
package ru.norledex.app.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.norledex.app.MainActivity
import ru.norledex.app.R

class MashaFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later registrations
     * still run.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onRegistered(installationId: String) {
        super.onRegistered(installationId)
        // Регистрация выполняется в IO-корутине, ошибки игнорируются.
        serviceScope.launch {
            runCatching { PushRegistrationManager.register(applicationContext) }
        }
    }

    /**
     * Runs the same registration as onRegistered each time Firebase issues a new token.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        serviceScope.launch {
            runCatching { PushRegistrationManager.register(applicationContext) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Values from the data payload take priority over the notification block, and the title
        // falls back to a fixed string.
        val title = message.data["title"] ?: message.notification?.title ?: "Маша решает"
        // A message with no body in either place is dropped before any sync is queued or any
        // notification is shown.
        val body = message.data["body"] ?: message.notification?.body ?: return
        // Missing routing fields default to the home screen and the account category, so untagged
        // messages take the non-schedule path.
        val destination = message.data["screen"] ?: "home"
        val category = message.data["category"] ?: "account"

        // The sync is queued before the permission check in showNotification, so it still runs
        // when the notification itself cannot be posted.
        if (category == "schedule") {
            // Расписание изменилось: ставим синхронизацию в очередь.
            ScheduleSync.enqueue(applicationContext)
        }

        showNotification(title, body, destination, category)
    }

    private fun showNotification(title: String, body: String, destination: String, category: String) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Без разрешения на уведомления ничего не показываем.
            return
        }

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val isSchedule = category == "schedule"
        val channelId = if (isSchedule) TrainingReminderReceiver.CHANNEL_ID else CHANNEL_ID
        // The channel is created on every message. For an ID that already exists, Android keeps
        // the user's settings, so the importance set here only applies the first time.
        val channel = NotificationChannel(
            channelId,
            if (isSchedule) "Напоминания о тренировках" else "События приложения",
            if (isSchedule) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = if (isSchedule) {
                "Напоминания о запланированных занятиях"
            } else {
                "Награды, результаты и важные события аккаунта"
            }
            if (isSchedule) {
                enableVibration(true)
                // The values are off/on durations in milliseconds: start at once, vibrate 250,
                // pause 150, vibrate 250.
                vibrationPattern = longArrayOf(0, 250, 150, 250)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        }
        manager.createNotificationChannel(channel)

        val intent = Intent(this, MainActivity::class.java)
            .putExtra(MainActivity.OPEN_SCREEN, destination)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Deriving the request code from the text keeps PendingIntents for different messages
        // apart, so FLAG_UPDATE_CURRENT does not overwrite another notification's screen extra.
        val pendingIntent = PendingIntent.getActivity(
            this,
            (title + body + destination).hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_training_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(if (isSchedule) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(if (isSchedule) NotificationCompat.CATEGORY_REMINDER else NotificationCompat.CATEGORY_STATUS)
            .setVisibility(
                if (isSchedule) NotificationCompat.VISIBILITY_PUBLIC
                else NotificationCompat.VISIBILITY_PRIVATE
            )
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // Non-schedule messages with the same title and body share one ID and replace each other.
        // Schedule titles containing "Скоро" use the advance-reminder ID, and other schedule
        // titles use the main reminder ID.
        val notificationId = when {
            !isSchedule -> (title + body).hashCode()
            title.contains("Скоро") -> TrainingReminderReceiver.ADVANCE_NOTIFICATION_ID
            else -> TrainingReminderReceiver.NOTIFICATION_ID
        }
        manager.notify(notificationId, notification)
    }

    companion object {
        /**
         * Channel for non-schedule events; schedule messages use TrainingReminderReceiver's
         * channel instead.
         */
        const val CHANNEL_ID = "masha_updates"
    }
}
