/*
 * Sends queued reports that built up while offline: one send runs at startup, and another each
 * time the snapshot's queued count rises above its previous value. Both paths call sendNow, which
 * swallows failures and refreshes the repository only when at least one report went out.
 */
package com.ixdevia.student.spike.app

import android.content.Context
import com.ixdevia.student.spike.book.ReportSender
import com.ixdevia.student.spike.learn.store.LearningGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * 把没在线时攒下的上报补发出去。
 *
 * 只有两个时机会放行：
 *  1. 应用一启动就查一次 —— 把之前攒下的补发出去；
 *  2. LearningSnapshot.reportsQueued 涨了 —— 说明又有新攒下的上报。
 */
object ReportFlush {

    /** 在 [scope] 上开始两条触发线。 */
    fun start(app: Context, scope: CoroutineScope) {
        scope.launch { sendNow(app) }

        scope.launch {
            // If the repository cannot be obtained, only this rise trigger is dropped; the startup
            // send above still runs.
            val repository = runCatching { LearningGraph.repository(app) }.getOrNull() ?: return@launch
            rises(repository.snapshot.map { it?.reportsQueued }).collect { sendNow(app) }
        }
    }

    /** 现在发一次；出错时静默放过。 */
    suspend fun sendNow(app: Context) {
        val result = runCatching { ReportSender.sendPending(app) }.getOrNull() ?: return
        // A failed send or a zero count skips the refresh.
        if (result.sent <= 0) return

        // 补发出去后记录变了，刷新一下仓库。
        runCatching { LearningGraph.repository(app).refresh() }
    }

    /**
     * 把一串快照里的待上报数，折成“只在比上一次大的时候放行”的事件流。
     *
     * 冷启动的那一个不放行：它本身已有一条无条件的启动触发，再放一次就重复了。
     */
    fun rises(counts: Flow<Int?>): Flow<Int> = flow {
        var last: Int? = null
        counts.collect { queued ->
            if (queued == null) return@collect
            val previous = last
            last = queued
            // Example: counts 2, 2, 3, 1, 4 emit 3 and 4; the first 2 only sets the baseline, and
            // the drop to 1 resets it.
            if (previous != null && queued > previous) emit(queued)
        }
    }
}
