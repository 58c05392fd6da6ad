/*
 * After boot or a clock or time-zone change, re-arms the stored training schedule with missed
 * reminders allowed and queues a schedule sync; other broadcasts are ignored.
 */
package ru.norledex.app.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScheduleBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action !in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
            )
        ) {
            return
        }
        TrainingScheduleManager.scheduleStored(context, allowMissed = true)
        ScheduleSync.enqueue(context)
    }
}
