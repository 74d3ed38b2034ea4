/*
 * Starts background work once per process. It builds the learning repository, retires legacy data,
 * starts the event and report flushes, wires resources, checks the AI server and schedules
 * reminders. Launched work shares one IO scope whose SupervisorJob stops a failing child from
 * cancelling the rest.
 */
package com.ixdevia.student.spike.app

import android.content.Context
import com.ixdevia.student.spike.ask.AskServer
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.reminder.ReminderScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 进程内单次的后台预热，由 [startGate] 触发，幂等（synchronized + started）。
 * 协程跑在 [Dispatchers.IO]，各步出错吞掉，不阻拦启动。
 */
internal object WarmUp {
    @Volatile private var started = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun once(app: Context) {
        synchronized(this) {
            if (started) return // 幂等：首次起一次，之后直返
            started = true // 置位在起协程前，并发调用不重跑
        }
        scope.launch { runCatching { LearningGraph.repository(app) } } // 主动建出学习仓储
        scope.launch { runCatching { RetireLegacyData.run(app) } } // 一次性清理退役的本地数据（幂等 marker）
        AskEventFlush.start(app, scope)
        // ResourceWiring.start, AskEventFlush.start and AskServer.check run directly on the
        // caller's thread, not in launched coroutines.
        runCatching { ResourceWiring.start(app) }
        AskServer.check() // 探测 AI 服务是否在线
        // 读 profile 后排提醒。
        scope.launch {
            runCatching {
                // If the profile read times out or fails, profile returns null and no reminder is
                // scheduled.
                profile(app)?.let { ReminderScheduler.schedule(app, it) }
            }
        }
        ReportFlush.start(app, scope)
    }
}
