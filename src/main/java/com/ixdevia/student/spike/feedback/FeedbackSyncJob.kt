package com.ixdevia.student.spike.feedback

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * The job [FeedbackGraph] schedules (id 8204) while requests wait to be sent: one send pass,
 * retried with the job's backoff while unblocked requests remain.
 */
class FeedbackSyncJob : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        scope.launch {
            FeedbackGraph.attach(applicationContext)
            jobFinished(params, FeedbackGraph.refreshNow())
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        scope.coroutineContext.cancelChildren()
        return true
    }
}
