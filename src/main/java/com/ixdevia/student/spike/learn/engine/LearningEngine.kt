/*
 * Sets out the engine's calls: derive replays events into a Derived snapshot, plan turns that
 * snapshot into today's plan, and session or exam return drivers that get snapshots through the
 * derivedAt function.
 */
package com.ixdevia.student.spike.learn.engine

import com.ixdevia.student.spike.learn.course.ContentMode
import com.ixdevia.student.spike.learn.course.Course
import com.ixdevia.student.spike.learn.store.Profile
import java.time.ZoneId

/**
 * Session and exam take a clock and id generator, while derive and plan take explicit now and zone
 * values.
 */
interface LearningEngine {
    val course: Course
    val mode: ContentMode

    /** 从事件重放推导快照。 */
    fun derive(events: List<LearningEvent>, profile: Profile, now: Long, zone: ZoneId): Derived

    /** 生成今日计划。 */
    fun plan(derived: Derived, profile: Profile, now: Long, zone: ZoneId): TodayPlan

    /** 开始会话。 */
    fun session(
        derivedAt: (List<LearningEvent>) -> Derived,
        profile: Profile,
        clock: LearningClock,
        newId: () -> String,
    ): SessionDriver

    /** 开始考试。 */
    fun exam(
        derivedAt: (List<LearningEvent>) -> Derived,
        profile: Profile,
        clock: LearningClock,
        newId: () -> String,
    ): ExamDriver

    /** 会话进度。 */
    fun progress(state: SessionState): SessionProgress?
}
