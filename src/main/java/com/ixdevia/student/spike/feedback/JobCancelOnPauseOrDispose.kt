package com.ixdevia.student.spike.feedback

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

/** For LifecycleResumePauseEffect: cancels the job when the effect pauses or is disposed. */
class JobCancelOnPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
    private val job: Job?,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on both pause and disposal, so resumed work never outlives resume. A null job is a
     * no-op.
     */
    override fun runPauseOrOnDisposeEffect() {
        job?.cancel()
    }
}
