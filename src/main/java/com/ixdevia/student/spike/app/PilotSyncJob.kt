/*
 * Runs the pilot analytics sync for JobScheduler: starts PilotAnalytics, runs the sync on an IO
 * coroutine, then passes its result to jobFinished as the reschedule flag. onStopJob cancels that
 * coroutine and asks for a retry.
 */
package com.ixdevia.student.spike.app

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The JobScheduler job that drives the pilot analytics sync.
 */
class PilotSyncJob : JobService() {
    /**
     * Kept so onStopJob can cancel the running sync.
     */
    private var work: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        PilotAnalytics.start(applicationContext)
        work = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val result = try {
                PilotAnalytics.sync(true)
            } catch (e: Exception) {
                // Rethrown so a stopped job ends without calling jobFinished.
                if (e is CancellationException) throw e
                // Any other failure asks the scheduler to reschedule.
                true
            }
            jobFinished(params, result)
        }
        return true // work continues off the main thread
    }

    override fun onStopJob(params: JobParameters): Boolean {
        work?.cancel()
        return true // reschedule
    }
}
