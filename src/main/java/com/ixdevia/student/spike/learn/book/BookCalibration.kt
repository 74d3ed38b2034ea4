package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.AnswerMode
import com.ixdevia.student.spike.learn.engine.AnswerV2
import com.ixdevia.student.spike.learn.engine.Phase
import com.ixdevia.student.spike.learn.engine.StudyTime

/** 判断一笔作答能否用于 confidence 校准。 */
object BookCalibration {

    /** [a] 是否是一笔「可校准的真实作答凭据」：有 confidence + 真实（未代答/未跳过）、
     *  作答日不早于 [today] 前 180 天，且模式为 EXAM / REVIEW / BOSS，或非 SCOUT 阶段的 MISSION。 */
    fun eligible(a: AnswerV2, today: String): Boolean {
        if (a.confidence == null || a.assisted || a.skipped) return false
        // The boundary is inclusive: an answer exactly 180 days before today still qualifies.
        if (a.day < StudyTime.plusDays(today, -180)) return false
        // This when is an exhaustive expression, so a new AnswerMode won't compile until it gets a
        // branch here.
        return when (a.mode) {
            AnswerMode.EXAM, AnswerMode.REVIEW, AnswerMode.BOSS -> true
            AnswerMode.MISSION -> a.phase != Phase.SCOUT
            AnswerMode.QUICK, AnswerMode.BANK -> false
        }
    }
}
