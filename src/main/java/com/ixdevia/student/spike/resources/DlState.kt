/*
 * Describes a resource download as queued, running with byte counts, or failed with a code, and
 * can coarsen running progress to steps of ten.
 */
package com.ixdevia.student.spike.resources

/**
 * 资源下载状态：排队、下载中、失败。
 */
sealed interface DlState {
    data class Queued(val waitingWifi: Boolean) : DlState
    data class Running(val received: Long, val total: Long) : DlState {
        /** total 未知（≤0）时进度为 0。 */
        val pct: Int
            get() = if (total > 0) (received * 100 / total).toInt().coerceIn(0, 100) else 0
    }
    data class Failed(val code: String) : DlState

    /**
     * For example, Running(250, 1000) has pct 25 and coarsens to Running(20, 100), whose pct is
     * 20.
     */
    companion object {
        /**
         * 所有 Running 坍缩到 10% 一档（total 固定为 100），Queued/Failed 照搬。
         */
        fun coarse(states: Map<String, DlState>): Map<String, DlState> = states.mapValues { (_, s) ->
            when (s) {
                is Running -> Running((s.pct / 10 * 10).toLong(), 100)
                else -> s
            }
        }
    }
}
