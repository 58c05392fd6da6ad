/*
 * Keeps a single pending alarm for a child's training reminders and holds all schedule data in the
 * training_schedule shared preferences. update stores the settings and schedules the first alarm.
 * Each fired alarm reaches TrainingReminderReceiver, which calls markDelivered to set the
 * following one, so reminders form a chain with one alarm pending at a time. A training gets an
 * optional advance reminder and then a main reminder at its start, and a recently missed training
 * can be reminded about a few seconds later. Days use ISO numbers, 1 for Monday through 7 for
 * Sunday.
 */
package ru.norledex.app.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import ru.norledex.app.data.Child
import ru.norledex.app.data.ChildSettings
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

object TrainingScheduleManager {
    const val REMINDER_MAIN = "main"
    const val REMINDER_ADVANCE = "advance"

    internal const val PREFS = "training_schedule"
    private const val REQUEST_CODE = 2401
    /**
     * Number of minutes after a training's start during which a missed, unnotified training still
     * gets a reminder.
     */
    private const val MISSED_WINDOW_MINUTES = 120L

    fun update(
        context: Context,
        child: Child,
        settings: ChildSettings,
        hasTopics: Boolean,
    ) {
        // Reminders are enabled only when the schedule is on and topics exist, and days are stored
        // as a sorted JSON array.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", settings.scheduleEnabled && hasTopics)
            .putInt("child_id", child.id)
            .putString("child_name", child.displayName)
            .putString("time", settings.scheduleTime)
            .putString("days", JSONArray(settings.scheduleDays.sorted()).toString())
            .putString("timezone", settings.scheduleTimezone)
            .putBoolean("advance_enabled", settings.scheduleAdvanceEnabled)
            .putInt("advance_minutes", settings.scheduleAdvanceMinutes)
            .apply()
        // allowMissed is true only here, so a missed training is caught up right after settings
        // are saved and not after each delivery.
        scheduleStored(context, allowMissed = true)
    }

    fun clear(context: Context) {
        // The alarm is cancelled before the preferences are wiped.
        cancel(context)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun scheduleStored(context: Context, allowMissed: Boolean = false) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean("enabled", false)) {
            cancel(context)
            return
        }
        // If the stored time cannot be parsed, it returns without changing the current alarm,
        // while a bad zone falls back to UTC and unreadable days fall back to every day.
        val time = runCatching { LocalTime.parse(prefs.getString("time", "18:00")) }
            .getOrNull() ?: return
        val zone = runCatching { ZoneId.of(prefs.getString("timezone", "UTC")) }
            .getOrDefault(ZoneId.of("UTC"))
        // An empty array parses as an empty set: with no day there is no training, so no alarm stays.
        val days = runCatching {
            val array = JSONArray(prefs.getString("days", "[1,2,3,4,5,6,7]"))
            (0 until array.length()).map { array.getInt(it) }.toSet()
        }.getOrDefault((1..7).toSet())
        if (days.isEmpty()) {
            cancel(context)
            return
        }
        val now = ZonedDateTime.now(zone)
        val latestDue = previousOccurrence(now, time, days)
        val lastNotified = prefs.getLong("last_notified_epoch", -1L)
        // A training missed within the last two hours and not yet notified is reminded about right away.
        val targetTraining = if (allowMissed && latestDue != null) {
            val elapsed = Duration.between(latestDue, now).toMinutes()
            if (elapsed in 0..MISSED_WINDOW_MINUTES &&
                latestDue.toInstant().toEpochMilli() != lastNotified
            ) now.plusSeconds(3) else nextOccurrence(now, time, days)
        } else nextOccurrence(now, time, days)
        // The missed-training test is repeated to pick the branch. Example: with time 18:00 and
        // now 19:30 on a scheduled day, elapsed is 90, so if last_notified_epoch is not 18:00's
        // epoch a main reminder fires at 19:30:03 with 18:00 as its target.
        if (allowMissed &&
            latestDue?.let {
                Duration.between(it, now).toMinutes() in 0..MISSED_WINDOW_MINUTES &&
                    it.toInstant().toEpochMilli() != lastNotified
            } == true
        ) {
            schedule(
                context,
                targetTraining.toInstant(),
                latestDue?.toInstant() ?: targetTraining.toInstant(),
                REMINDER_MAIN,
            )
            return
        }
        // Here targetTraining is the next occurrence, which gets either an advance or a main
        // reminder.
        scheduleForTraining(context, now, targetTraining)
    }

    fun markDelivered(context: Context, reminderType: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val target = prefs.getLong("target_training_epoch", -1L)
        // After an advance reminder, the main one is set for the stored training time, and
        // last_notified_epoch stays unchanged.
        if (reminderType == REMINDER_ADVANCE && target > 0L) {
            val trainingAt = Instant.ofEpochMilli(target)
            schedule(context, trainingAt, trainingAt, REMINDER_MAIN)
            return
        }
        // After a main reminder, the training is recorded as notified so it is not caught up
        // again, and the next occurrence is scheduled without the missed check.
        prefs.edit().putLong("last_notified_epoch", target).apply()
        scheduleStored(context)
    }

    private fun scheduleForTraining(
        context: Context,
        now: ZonedDateTime,
        training: ZonedDateTime,
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val advanceEnabled = prefs.getBoolean("advance_enabled", true)
        // Example: a stored 40 is clamped to 30, so an 18:00 training gets an advance alarm at
        // 17:30, and if now is 17:40 that time has passed and the advance fires 3 seconds from
        // now.
        val advanceMinutes = prefs.getInt("advance_minutes", 15).coerceIn(5, 30)
        val advanceTime = training.minusMinutes(advanceMinutes.toLong())

        if (advanceEnabled) {
            val next = if (advanceTime.isAfter(now)) advanceTime else now.plusSeconds(3)
            schedule(context, next.toInstant(), training.toInstant(), REMINDER_ADVANCE)
        } else {
            schedule(context, training.toInstant(), training.toInstant(), REMINDER_MAIN)
        }
    }

    private fun schedule(
        context: Context,
        at: Instant,
        targetTraining: Instant,
        reminderType: String,
    ) {
        // Type and target are saved before the alarm is set because the receiver and markDelivered
        // read them when it fires.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("scheduled_epoch", at.toEpochMilli())
            .putLong("target_training_epoch", targetTraining.toEpochMilli())
            .putString("reminder_type", reminderType)
            .apply()

        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Every call passes an equal PendingIntent, so setting an alarm replaces any earlier one.
        // setAndAllowWhileIdle can fire during idle mode but is not exact, so delivery may be
        // late.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            at.toEpochMilli(),
            pendingIntent(context),
        )
    }

    private fun cancel(context: Context) {
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent(context))
    }

    /**
     * The request code and intent are the same for every call, so schedule and cancel act on the
     * one alarm.
     */
    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, TrainingReminderReceiver::class.java)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    internal fun nextOccurrence(
        now: ZonedDateTime,
        time: LocalTime,
        days: Set<Int>,
    ): ZonedDateTime {
        // Eight days are checked so that, when only today's weekday is scheduled and today's time
        // has passed, the same day next week is found. Example: with Monday only, now Monday 19:00
        // and time 18:00, the result is next Monday 18:00.
        for (offset in 0..7) {
            val date = now.toLocalDate().plusDays(offset.toLong())
            val candidate = ZonedDateTime.of(date, time, now.zone)
            if (candidate.dayOfWeek.value in days && candidate.isAfter(now)) return candidate
        }
        // Reached only when days holds no value from 1 to 7.
        error("At least one schedule day is required")
    }

    private fun previousOccurrence(
        now: ZonedDateTime,
        time: LocalTime,
        days: Set<Int>,
    ): ZonedDateTime? {
        // A training exactly at now counts as already due, and the result is null when no day from
        // 1 to 7 is in days.
        for (offset in 0..7) {
            val date = now.toLocalDate().minusDays(offset.toLong())
            val candidate = ZonedDateTime.of(date, time, now.zone)
            if (candidate.dayOfWeek.value in days && !candidate.isAfter(now)) return candidate
        }
        return null
    }
}
