/*
 * Sorts one list of learning events into per-type collections in a single pass at construction.
 * The world is used only during that pass: it resolves V2 answer keys and maps coverage and
 * mission topic ids into its topic uid space. Exam starts and ends keep the first event per
 * examId. Coverage keeps the last event per resolved topic. Mission events are grouped per
 * resolved topic.
 */
package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.AnswerEvent
import com.ixdevia.student.spike.learn.engine.AnswerShownEvent
import com.ixdevia.student.spike.learn.engine.AnswerV2
import com.ixdevia.student.spike.learn.engine.BossEventV2
import com.ixdevia.student.spike.learn.engine.CoverageEvent
import com.ixdevia.student.spike.learn.engine.CqSelfMarkV2
import com.ixdevia.student.spike.learn.engine.ExamEndEvent
import com.ixdevia.student.spike.learn.engine.ExamStartV2
import com.ixdevia.student.spike.learn.engine.ExampleShownV2
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.MissionEvent
import com.ixdevia.student.spike.learn.engine.PageEvent
import com.ixdevia.student.spike.learn.engine.PageEventV2
import com.ixdevia.student.spike.learn.engine.SessionEvent
import com.ixdevia.student.spike.learn.index.QKey

// Resolved history split by event type. Read side tolerates v1
// legacy rows (PageEvent, AnswerEvent).
class BookHistory(val events: List<LearningEvent>, world: BookWorld) {
    /**
     * Holds only the AnswerV2 events that world.resolve turned into a non-null key, each paired
     * with that key.
     */
    val answers = ArrayList<ResolvedAnswer>()  // key resolved
    val reveals = ArrayList<AnswerShownEvent>()
    val examples = ArrayList<ExampleShownV2>()
    val pagesV2 = ArrayList<PageEventV2>()
    val pagesV1 = ArrayList<PageEvent>()
    val answersV1 = ArrayList<AnswerEvent>()
    val sessions = ArrayList<SessionEvent>()
    val bosses = ArrayList<BossEventV2>()
    /**
     * Because of putIfAbsent, a repeated start for the same examId is ignored, so the first start
     * in the event list wins and also sets the iteration position.
     */
    val examStarts = LinkedHashMap<String, ExamStartV2>()  // created order
    /**
     * First end per examId wins; a second end event for the same exam is discarded.
     */
    val examEnds = HashMap<String, ExamEndEvent>()
    val cqSelfMarks = ArrayList<CqSelfMarkV2>()
    /**
     * Plain assignment, so the last event wins: two coverage events whose topic ids resolve to the
     * same uid leave only the later one.
     */
    val coverage = HashMap<String, CoverageEvent>()        // key topic uid space
    val mission = HashMap<String, MutableList<MissionEvent>>()  // by topic uid space

    init {
        // Events are handled in list order, so each list keeps the relative order the events had
        // in the input.
        for (event in events) when (event) {
            is AnswerV2 -> {
                val key: QKey? = world.resolve(event.q, event.keyOccurrenceId)
                // Answers whose key cannot be resolved are dropped.
                if (key != null) answers.add(ResolvedAnswer(event, key))
            }
            is AnswerShownEvent -> reveals.add(event)
            is ExampleShownV2 -> examples.add(event)
            is PageEventV2 -> pagesV2.add(event)
            is PageEvent -> pagesV1.add(event)            // v1 legacy, read only
            is AnswerEvent -> answersV1.add(event)        // v1 legacy, read only
            is SessionEvent -> sessions.add(event)
            is BossEventV2 -> bosses.add(event)
            is ExamStartV2 -> examStarts.putIfAbsent(event.examId, event)
            is ExamEndEvent -> examEnds.putIfAbsent(event.examId, event)
            is CqSelfMarkV2 -> cqSelfMarks.add(event)
            is CoverageEvent -> coverage[world.topicId(event.topicId)] = event
            is MissionEvent -> mission.getOrPut(world.topicId(event.topicId)) {
                // The list for a topic is created on the first mission event whose topic id
                // resolves to that uid, so every key has at least one event.
                ArrayList()
            }.add(event)
            else -> Unit // other event types are not read
        }
    }
}
