/*
 * Builds the StartGate and starts the one-time warm-up on the first call. Also offers a
 * time-bounded profile read that yields null instead of failing.
 */
package com.ixdevia.student.spike.app

import android.content.Context
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.Profile
import kotlinx.coroutines.withTimeoutOrNull

/** [StartGate] 的工厂。 */
fun startGate(context: Context): StartGate {
    val app = context.applicationContext
    WarmUp.once(app) // 首次拿门即起后台预热
    return ProfileStartGate(app)
}

/** 读本地 profile 的上限；超时按 null 处理。 */
private const val PROFILE_TIMEOUT_MS = 3000L

/** 有界读本地 profile：超时或出错统一 null。 */
internal suspend fun profile(app: Context): Profile? =
    withTimeoutOrNull(PROFILE_TIMEOUT_MS) {
        // runCatching turns exceptions into null, and withTimeoutOrNull turns a read longer than
        // 3000 ms into null.
        runCatching { LearningGraph.profileStore(app).current() }.getOrNull()
    }
