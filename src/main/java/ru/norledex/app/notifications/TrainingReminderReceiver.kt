/*
 * Handles the alarm broadcast set by TrainingScheduleManager by posting a training reminder and
 * then handing control back to the scheduler. The title, text and notification ID depend on the
 * reminder_type and advance minutes in the shared training_schedule preferences, so the scheduler
 * must write these before the alarm fires. markDelivered runs whether or not notification
 * permission is granted, so the chain of alarms keeps going even when nothing is shown.
 */
package ru.norledex.app.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import ru.norledex.app.MainActivity
import ru.norledex.app.R

class TrainingReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val preferences = context.getSharedPreferences(TrainingScheduleManager.PREFS, Context.MODE_PRIVATE)
        // When reminders are turned off, it returns before markDelivered, so no further alarm is
        // set from here.
        if (!preferences.getBoolean("enabled", false)) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Напоминания о тренировках",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Напоминания о запланированных занятиях"
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 250, 150, 250)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }
        // Creating a channel whose ID already exists does not reset settings the user changed for
        // it, so calling this on every broadcast is harmless.
        manager.createNotificationChannel(channel)
        // FLAG_UPDATE_CURRENT keeps the OPEN_TRAINING extra current on the PendingIntent stored
        // under request code 2402.
        val openIntent = PendingIntent.getActivity(
            context,
            2402,
            Intent(context, MainActivity::class.java)
                .putExtra(MainActivity.OPEN_TRAINING, true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Without POST_NOTIFICATIONS nothing is posted, but execution still reaches markDelivered
        // below, so the next alarm is set.
        if (
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val childName = preferences.getString("child_name", "Ребёнок")
            val reminderType = preferences.getString("reminder_type", TrainingScheduleManager.REMINDER_MAIN)
                ?: TrainingScheduleManager.REMINDER_MAIN
            // The minutes shown come straight from preferences, with a default of 15 when none are
            // stored.
            val advanceMinutes = preferences.getInt("advance_minutes", 15)
            val isAdvance = reminderType == TrainingScheduleManager.REMINDER_ADVANCE
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_training_notification)
                .setContentTitle(if (isAdvance) "Скоро тренировка" else "Время тренировки")
                .setContentText(
                    if (isAdvance) {
                        "$childName, занятие начнётся через $advanceMinutes минут. Подготовься!"
                    } else {
                        "$childName, пора выполнить короткое занятие."
                    },
                )
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(android.app.Notification.DEFAULT_ALL)
                .setContentIntent(openIntent)
                .setAutoCancel(true)
                .build()
            // Advance and main reminders use separate IDs, so a main reminder does not replace a
            // still-visible advance one, while a new reminder of the same type replaces the old
            // one.
            manager.notify(
                if (isAdvance) ADVANCE_NOTIFICATION_ID else NOTIFICATION_ID,
                notification,
            )
        }
        // reminder_type is read again here because markDelivered uses it, together with the stored
        // target training time, to choose the next alarm.
        TrainingScheduleManager.markDelivered(
            context,
            preferences.getString("reminder_type", TrainingScheduleManager.REMINDER_MAIN)
                ?: TrainingScheduleManager.REMINDER_MAIN,
        )
    }

    companion object {
        const val CHANNEL_ID = "training_reminders_v2"
        internal const val NOTIFICATION_ID = 2404
        internal const val ADVANCE_NOTIFICATION_ID = 2405
    }
}
