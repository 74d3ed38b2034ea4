/*
 * Builds today's study plan: a capped review queue plus the topic to work on. `plan` gets the day
 * key and exam countdown and decides whether late mode applies. It then turns `BookReview.order`
 * output into plan items and picks a topic with `currentTopic`, which `lateTopic` may replace in
 * late mode. Topic picking always scans `world.boards` in order, so board order breaks every tie
 * between equally eligible topics.
 */
package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.bookdata.TopicLevel
import com.ixdevia.student.spike.learn.engine.AnswerMode
import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.engine.Phase
import com.ixdevia.student.spike.learn.engine.PlanItem
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.engine.TodayPlan
import com.ixdevia.student.spike.learn.engine.TodayPlanner
import com.ixdevia.student.spike.learn.store.Profile
import java.time.ZoneId
import kotlin.math.floor
import kotlin.math.max

/**
 * 今日计划与当前课的推导。
 */
internal class BookTodayPlanner(private val world: BookWorld) {

    /** 今日计划：按复习顺序取题。晚间时段且不临考（倒计时 > 14 天或无考试）时只取 3 题，
     * today 课改走顺延课。 */
    fun plan(derived: Derived, profile: Profile, now: Long, zone: ZoneId): TodayPlan {
        val s = StudyTime.dayKey(now, zone)
        val days = StudyTime.examCountdownDays(profile, s)
        // Late mode needs both the late window and no crunch. A null countdown (no exam) counts as
        // no crunch.
        val lateMode = StudyTime.inLateWindow(now, zone, profile) && !(days != null && days <= TodayPlanner.CRUNCH_DAYS)
        // Keys that `world.cell` cannot resolve are dropped here, so the queue can be shorter than
        // the review order.
        val queue = BookReview.order(world, derived.topics, s).mapNotNull { (freshKey, phase) ->
            world.cell(freshKey)?.let { PlanItem(freshKey, it.topicId, phase) }
        }
        // For example, 30 session minutes gives 30 × 0.4 / 1.5 = 8 items. 3 minutes gives 0.8,
        // which floors to 0 and is raised to 1.
        val count = if (lateMode) 3 else max(1, floor(profile.sessionMinutes * 0.4 / ITEM_MINUTES).toInt())
        val topic = currentTopic(derived, profile, now)
        return TodayPlan(queue.take(count), if (lateMode) lateTopic(derived, topic) else topic)
    }

    /** 晚间时段的顺延课：planned 所在章已有开动的课 → 原样；没有可挑的开动课 → 原样；
     * 否则改取首个已开动的开放课。 */
    private fun lateTopic(derived: Derived, planned: String?): String? {
        val history = book(derived).history
        // 开动：已读完、有非空格、或已完成 scout。
        fun started(topicId: String): Boolean {
            val st = derived.topics[topicId] ?: return false
            return st.readDone || st.cells.values.any { it.state != CellState.EMPTY } ||
                history.mission[topicId].orEmpty().any { it.milestone == "scout-complete" }
        }
        val external = world.boards.map { it.second.topicId }.filter { derived.topics[it]?.let { s -> !s.sealed && !s.noLoop } == true }
            .filter { started(it) }
        // A null planned topic stays null even when started topics exist.
        if (planned == null || external.isEmpty()) return planned
        val chapter = chapterOf(planned)
        // Any started board in the planned topic's chapter keeps the plan, including the planned
        // topic itself. These boards are not filtered by open state.
        if (world.boards.any { chapterOf(it.second.topicId) == chapter && started(it.second.topicId) }) return planned
        return external.first()
    }

    /**
     * The chapter is the topic-map parent of the first board showing this topic. It falls back to
     * the board's `chapterId` when the node or its parent is missing.
     */
    private fun chapterOf(topicId: String): String? =
        world.boards.firstOrNull { it.second.topicId == topicId }?.let { (paper, board) ->
            paper.paper.topicMap.node(board.topicId)?.parentId ?: board.chapterId
        }

    /** 最近一周内最近动过的开放课（MISSION 作答或读完事件）；没有 → 班级章节下首个
     * 开放课；再没有 → 首个开放课。 */
    fun currentTopic(derived: Derived, profile: Profile, now: Long): String? {
        val history = book(derived).history
        // Seven days in milliseconds, so `now` and the event times are epoch millis.
        val weekAgo = now - 7 * 24 * 60 * 60 * 1000L
        var best: Pair<Long, String>? = null
        for (answer in history.answers) {
            if (answer.a.at >= weekAgo && answer.a.mode == AnswerMode.MISSION && answer.a.phase in FOCUS) {
                val topicId = world.entry(answer.freshKey)?.board?.topicId ?: continue
                if (!currentTopicOpen(derived, topicId)) continue
                // `>=` lets a later-listed answer with an equal timestamp replace the earlier one.
                if (best == null || answer.a.at >= best.first) best = answer.a.at to topicId
            }
        }
        // 读完事件与作答按时间戳竞争。
        for ((topic, events) in history.mission) for (event in events) if (event.milestone == "read-done" && event.at >= weekAgo) {
            if (currentTopicOpen(derived, topic) && (best == null || event.at >= best.first)) best = event.at to topic
        }
        best?.let { return it.second }
        // A class topic at chapter level is used directly as the chapter; any other node uses its
        // parent. The first paper containing the node decides.
        profile.classChapterTopicId?.let { world.topicId(it) }?.let { classTopic ->
            val classChapter = world.papers.firstNotNullOfOrNull { p ->
                p.paper.topicMap.node(classTopic)?.let { node ->
                    if (node.level == TopicLevel.CHAPTER) node.topicId else node.parentId
                }
            }
            val topicId = world.boards.find { (paper, board) -> paper.paper.topicMap.node(board.topicId)?.parentId == classChapter &&
                currentTopicOpen(derived, board.topicId) }?.second?.topicId
            if (topicId != null) return topicId
        }
        // This returns null only when no board's topic is open.
        return world.boards.find { currentTopicOpen(derived, it.second.topicId) }?.second?.topicId
    }

    /**
     * A topic missing from `derived.topics` counts as closed.
     */
    private fun currentTopicOpen(derived: Derived, topicId: String): Boolean =
        derived.topics[topicId]?.let { !it.sealed && !it.noLoop } ?: false

    companion object {
        /**
         * Only MISSION answers in these phases make a topic current.
         */
        private val FOCUS = setOf(Phase.SCOUT, Phase.FILL, Phase.PAIRED, Phase.MIXED, Phase.REINSERT, Phase.PRACTICE)
        const val ITEM_MINUTES = 1.5
        const val BOSS_MINUTES = 8
    }
}
