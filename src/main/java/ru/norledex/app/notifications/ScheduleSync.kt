/*
 * Queues two JobScheduler jobs that both run ScheduleSyncJobService whenever any network is
 * available: a persisted periodic one and a one-off that runs soon.
 */
package ru.norledex.app.notifications

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object ScheduleSync {
    private const val PERIODIC_JOB_ID = 24041
    private const val IMMEDIATE_JOB_ID = 24042
    /**
     * This is 15 × 60 × 1000 = 900,000 ms, which is JobScheduler's minimum periodic interval.
     */
    private const val FIFTEEN_MINUTES = 15 * 60 * 1_000L

    fun enqueue(context: Context) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val component = ComponentName(context, ScheduleSyncJobService::class.java)

        scheduler.schedule(
            JobInfo.Builder(PERIODIC_JOB_ID, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(FIFTEEN_MINUTES)
                .build()
        )
        // This job must run within a minute, so a sync doesn't wait for the first periodic run.
        // Scheduling the same ID again replaces any pending job.
        scheduler.schedule(
            JobInfo.Builder(IMMEDIATE_JOB_ID, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(0)
                .setOverrideDeadline(60_000)
                .build()
        )
    }
}
