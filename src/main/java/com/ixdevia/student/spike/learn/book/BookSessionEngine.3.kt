package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.AnswerMode
import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.EventIdsV2
import com.ixdevia.student.spike.learn.engine.ExampleShownV2
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.MissionEvent
import com.ixdevia.student.spike.learn.engine.MissionStep
import com.ixdevia.student.spike.learn.engine.Phase
import com.ixdevia.student.spike.learn.engine.SessionDriver
import com.ixdevia.student.spike.learn.index.Grading
import com.ixdevia.student.spike.learn.index.PoolEntry
import java.time.ZoneId

class BookSessionEngine : SessionDriver {

    // Walks a session's plan, chooses the next question or example to present, and collects the events for it.
    private inner class Run(
        private val s: BS,
        private val out: ArrayList<LearningEvent>,
        private val now: Long,
        private val zone: ZoneId,
        private val today: String,
    ) {
        /** Practice items: a mixed composition over the topic's board cells that have a pool. */
        fun practiceTasks(topicId: String): List<Task> {
            val items = derived().topics[topicId] ?: return emptyList()
            val cellIds = world.board(topicId)?.second?.cells?.filter { it.pool.isNotEmpty() }?.map { it.cellId } ?: emptyList()
            return BookMission.mixedComposition(world, cellIds, items.cells).map { cellId ->
                Task(t = "item", cellId = cellId, phase = Phase.PRACTICE, mode = AnswerMode.MISSION, purpose = Purpose.LOOP)
            }
        }

        fun advance() {
            s.cur = null
            s.view = "boundary"
            while (s.cursor < s.plan.size) {
                val task = s.plan[s.cursor]
                // Intro and read tasks return without moving the cursor, so advance stops on them
                // again until the cursor is moved elsewhere.
                when (task.t) {
                    "intro" -> { s.view = "intro"; s.viewTask = task; return }
                    "read" -> { s.view = "read"; s.viewTask = task; return }
                    "example" -> if (presentExample(task)) return else s.cursor++
                    "item" -> if (presentItem(task)) return else s.cursor++
                    "boss" -> if (startBoss(task)) return else s.cursor++
                    "mission" -> {
                        // The event id is built from session, topic and kind only, so a repeated
                        // mission task in one session gets the same id.
                        out += MissionEvent("mission:${s.sessionId}:${task.topicId}:${task.kind}",
                            now, today, zone.id, task.topicId!!, task.kind!!, s.sessionId)
                        s.cursor++
                    }
                    "resolve" -> {
                        // The topic's next step is inserted at the cursor, unless it is a read step.
                        s.cursor++
                        val topic = task.topicId!!
                        // With no derived data for the topic, the resolve task is dropped and the
                        // walk continues.
                        val items = derived().topics[topic] ?: continue
                        val next = items.next
                        // Inserting at the cursor makes the topic's next steps run before the rest
                        // of the plan.
                        if (next !is MissionStep.Read) s.plan.addAll(s.cursor, stepTasks(topic, next))
                    }
                    "summary" -> { finishSession(); return }
                    else -> s.cursor++
                }
            }
            // Running off the end of the plan ends the session even without a summary task.
            finishSession()
        }

        /** Close the session. The end event is sent only once. */
        fun finishSession() {
            // Active time is reset after being reported, so it is never counted twice.
            if (!s.ended) { sessionEvent("end", s.activeMs); s.activeMs = 0; s.ended = true }
            s.view = "summary"
            // With the cursor at the end, a later advance goes straight to finishSession, and the
            // ended flag keeps the end event from repeating.
            s.cursor = s.plan.size
        }

        /** Picks the entry to present. A task with a key resolves that exact key; bank and quick tasks
         *  skip the servable check there. Otherwise the pick is made within the task's cell. An entry
         *  already presented in this session is never picked again. */
        fun choose(t: Task): PoolEntry? {
            val guard = guard()
            t.key?.let { key ->
                val e = world.entry(key) ?: return null
                if (key in s.presented) return null // a presented key never repeats, even in review
                return e.entry.takeIf { t.mode == AnswerMode.BANK || t.mode == AnswerMode.QUICK || guard.servable(it, e.cell.cellId, t.purpose) }
            }
            val key = world.cell(t.cellId ?: return null) ?: return null
            val v = derived()
            val items = v.topics[key.topicId] ?: return null
            val status = items.cells[key.cellId] ?: return null
            val book = book(v)
            // A review purpose needs both the review mode and the review phase; otherwise the
            // task's own purpose applies.
            val purpose = if (t.mode == AnswerMode.REVIEW && t.phase == Phase.REVIEW) Purpose.REVIEW else t.purpose
            val servable = key.questions.filter { it.freshKey !in s.presented && guard.servable(it, key.cellId, purpose) }
            if (servable.isEmpty()) return null
            if (purpose == Purpose.REVIEW) {
                // A review prefers entries not presented since the cell closed, stalest first.
                val beganAt = book.folds[key.cellId]?.closedAt ?: Long.MIN_VALUE
                val fresh = servable.filter { book.fresh.lastPresentedAt(it.freshKey) < beganAt }
                return (fresh.ifEmpty { servable }).minWithOrNull(
                    compareBy({ book.fresh.lastPresentedAt(it.freshKey) }, { it.freshKey }))
            }
            if (status.state == CellState.CLOSED) {
                // In a closed cell, the stalest entry that is not fresh now comes first.
                servable.filterNot { guard.freshNow(it.freshKey) }
                    .minWithOrNull(compareBy({ book.fresh.lastPresentedAt(it.freshKey) }, { it.freshKey }))
                    ?.let { return it }
            }
            // A least-recent task takes the stalest fresh-now entry, or the stalest servable one.
            if (t.leastRecent) {
                val stale = servable.filter { guard.freshNow(it.freshKey) }.ifEmpty { servable }
                return stale.minWithOrNull(compareBy({ book.fresh.lastPresentedAt(it.freshKey) }, { it.freshKey }))
            }
            book.folds[key.cellId]?.e?.map { it.distinctKey }?.toSet().orEmpty().let { metEver ->
                val fresh = servable.filter { guard.freshNow(it.freshKey) }
                // A fresh-now entry of a form not yet counted in the cell comes first, then any fresh-now
                // entry, then the stalest servable one, except in an empty cell outside a loop.
                return fresh.firstOrNull { it.distinctKey !in metEver }
                    ?: fresh.firstOrNull()
                    ?: servable.minWithOrNull(compareBy({ book.fresh.lastPresentedAt(it.freshKey) }, { it.freshKey }))
                            .takeIf { status.state != CellState.EMPTY || t.purpose == Purpose.LOOP }
            }
        }

        /** Present the next item. AUTO grading shows a question; anything else is self-checked. */
        fun presentItem(t: Task): Boolean {
            val savedKey = t.key
            val e = choose(t)
            // When choose finds nothing, a bank task still presents its saved key, parsed
            // directly, if it was not presented yet.
            val q = e?.q ?: savedKey?.takeIf { t.mode == AnswerMode.BANK && it !in s.presented }?.let { BookSessionEngine.parseKey(it) } ?: return false
            val pageOcc = cards.displayOccurrence(q, myBooks)
            pageOcc ?: return false
            // An entry outside the pool is auto-graded only when its occurrence is
            // multiple-choice.
            val grading = e?.grading ?: if (pageOcc.kind == "mcq") Grading.AUTO else Grading.SELF
            // A self-checked item with no stored printed answer is skipped.
            if (grading == Grading.SELF && !cards.hasAnswer(q)) return false
            s.cur = Cur(t, q.freshKey, e?.let { world.entry(it.freshKey)?.cell?.cellId } ?: t.cellId, pageOcc.occurrenceId, grading.name, now)
            // A multiple-choice question from outside the pool without a key hash is not graded.
            if (e == null && pageOcc.kind == "mcq" && cards.offPoolKeyHash(q) == null) s.cur!!.ungraded = true
            // The key is marked presented only after every check passes, so a skipped entry can
            // still be picked later.
            s.presented += q.freshKey
            s.viewTask = t
            s.view = if (grading == Grading.AUTO) "question" else "selfcheck"
            // Unpresented members of the same group in the cell are queued right after this item.
            val group = e?.groupKey
            // Only a pick made within a cell queues siblings; the queued tasks carry a key, so
            // they never queue more of their own.
            if (group != null && t.mode != AnswerMode.BANK && t.key == null) {
                val cur = s.cur!!
                val siblings = world.cell(cur.cellId ?: "")?.questions
                    ?.filter { it.groupKey == group && it.freshKey != q.freshKey && it.freshKey !in s.presented }
                    .orEmpty()
                // Inserting in reverse at cursor + 1 keeps the cell's order: siblings A, B go in
                // as B, then A ahead of it, so A runs first.
                siblings.reversed().forEach { sib ->
                    s.plan.add(s.cursor + 1, t.copy(key = sib.freshKey, leastRecent = false))
                    s.inserted++
                }
            }
            return true
        }

        /** Show a worked example with its solution; an example is shown once per session. */
        fun presentExample(t: Task): Boolean {
            val key = t.key ?: return false
            val ref = world.entry(key) ?: return false
            val q = ref.entry.q
            val occ = cards.displayOccurrence(q, myBooks) ?: return false
            // An example starts with its solution already shown and is self-checked.
            s.cur = Cur(t, key, ref.cell.cellId, occ.occurrenceId, "SELF", now).apply { solutionShown = 1 }
            out += ExampleShownV2(EventIdsV2.example(s.sessionId, q), now, today, zone.id, s.sessionId, t.mode, q, occ.occurrenceId)
            s.presented += key
            s.view = "worked"
            s.viewTask = t
            return true
        }

    }
}
