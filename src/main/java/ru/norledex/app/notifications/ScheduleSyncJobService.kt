/*
 * Runs a schedule sync on a background coroutine each time the system starts a job. It loads the
 * current user and clears the schedule for non-child accounts. Otherwise it syncs offline data and
 * rebuilds the training schedule from the child's settings and topics. The work map ties each job
 * ID to its coroutine so onStopJob can cancel it.
 */
package ru.norledex.app.notifications

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.norledex.app.data.ApiClient
import ru.norledex.app.data.ApiException
import ru.norledex.app.data.MashaRepository
import ru.norledex.app.data.OfflineStore
import ru.norledex.app.data.SessionStore

class ScheduleSyncJobService : JobService() {
    private val work = mutableMapOf<Int, Job>()

    override fun onStartJob(parameters: JobParameters): Boolean {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        work[parameters.jobId] = scope.launch {
            val result = runCatching {
                val repository = MashaRepository(
                    ApiClient(SessionStore(applicationContext)),
                    OfflineStore(applicationContext),
                )
                val user = repository.me()
                if (user.role != "child") {
                    TrainingScheduleManager.clear(applicationContext)
                    return@runCatching
                }
                // single() throws unless exactly one child comes back, and that failure is retried
                // like any other.
                val child = repository.children(user).single()
                repository.synchronizeOfflineData(child.id)
                val settings = repository.settings(child.id)
                val hasTopics = repository.topics(child.id).isNotEmpty()
                TrainingScheduleManager.update(applicationContext, child, settings, hasTopics)
            }
            // Retry on failure, except when the session is no longer authorized.
            val unauthorized = (result.exceptionOrNull() as? ApiException)?.status == 401
            // For example, a 401 ApiException finishes without rescheduling, any other exception
            // requests a retry, and success does not.
            jobFinished(parameters, result.isFailure && !unauthorized)
            scope.cancel()
        }
        // Returning true tells the system the work continues asynchronously until jobFinished is
        // called.
        return true
    }

    override fun onStopJob(parameters: JobParameters): Boolean {
        work.remove(parameters.jobId)?.cancel()
        // Returning true asks the system to reschedule the interrupted job.
        return true
    }
}
