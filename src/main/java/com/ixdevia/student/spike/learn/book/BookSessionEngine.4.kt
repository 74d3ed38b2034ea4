package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.AnswerMode
import com.ixdevia.student.spike.learn.engine.BossEventV2
import com.ixdevia.student.spike.learn.engine.BossPartV2
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.EventIdsV2
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.MissionEvent
import com.ixdevia.student.spike.learn.engine.Outcome
import com.ixdevia.student.spike.learn.engine.Phase
import com.ixdevia.student.spike.learn.engine.SelfMark
import com.ixdevia.student.spike.learn.engine.SessionDriver
import com.ixdevia.student.spike.learn.engine.SessionInput
import com.ixdevia.student.spike.learn.index.Grading
import com.ixdevia.student.spike.learn.index.QKey
import java.time.ZoneId
import org.json.JSONObject

class BookSessionEngine : SessionDriver
{
    private inner class Run(
        private val s: BS,
        private val out: ArrayList<LearningEvent>,
        private val now: Long,
        private val zone: ZoneId,
        private val today: String
    )
    {

        fun startBoss(t: Task): Boolean
        {
            val tid = t.topicId ?: return false
            val board = getWorld().board(tid) ?: return false
            val order = board.second ?: return false
            val current = book(derived())
            val coveredTopic = t.key

            val unlocked = order.bosses.filter { it.reserved }
            // The boss is chosen in order: the one whose question matches the task key, then the
            // first reserved boss never presented, then the reserved boss whose latest
            // presentation is oldest.
            var boss = if (coveredTopic != null) order.bosses.firstOrNull {
                it.canonicalQuestionId == coveredTopic
            } else null

            if (boss == null)
            {
                boss = unlocked.firstOrNull { boss ->
                    current.fresh.presentationsOfQuestion(boss.canonicalQuestionId).isEmpty()
                }
            }
            // This is computed before the oldest-presented fallback, so a boss found only by that
            // fallback always runs as practice, and practice attempts can never pass.
            val practice = boss == null || current.fresh.presentationsOfQuestion(boss.canonicalQuestionId).any()
            if (boss == null)
            {
                boss = unlocked.minByOrNull { b ->
                    current.fresh.presentationsOfQuestion(b.canonicalQuestionId).maxOfOrNull { pres ->
                        pres.at
                    } ?: Long.MIN_VALUE
                }
            }
            if (boss == null) return false

            val key = QKey(boss.canonicalQuestionId, null)
            val occ = (getCards().displayOccurrence(key, getMyBooks())
                ?: getWorld().occurrencesOf(boss.canonicalQuestionId).firstOrNull()) ?: return false
            val c = Cur(t, key.freshKey, null, occ.occurrenceId, "SELF", now)
            c.bossCq = boss.canonicalQuestionId
            c.bossPractice = practice
            c.bossParts = occ.parts.map { it.label }.toMutableList()
            s.cur = c
            // Every key of the boss question is recorded as presented when the boss starts, not as
            // each part is answered.
            s.presented.addAll(getWorld().keysOf(boss.canonicalQuestionId))
            s.view = "boss"
            s.viewTask = t
            return true
        }

        fun bossInput(input: SessionInput)
        {
            val c = s.cur ?: return
            val parts = c.bossParts
            if (!c.bossRevealed)
            {
                val part = parts.getOrNull(c.bossIndex) ?: return
                when (input) {
                    is SessionInput.SelfConfidence -> c.partRecords += PartRec(
                        part,
                        input.confidence, false, null
                    )
                    SessionInput.SelfSkip, SessionInput.Skip -> c.partRecords += PartRec(
                        part,
                        null, true, null
                    )
                    SessionInput.AskOpened ->
                    {
                        c.assists.add("ask")
                        return
                    }
                    else -> return
                }
                c.bossIndex += 1
                if (c.bossIndex >= parts.size)
                {
                    c.bossRevealed = true
                    reveal(QKey(c.bossCq!!, null), parts, "boss", c.occurrenceId)
                    // After the reveal, marking starts at the first part that was not skipped. If
                    // every part was skipped there is nothing to mark, so the boss finishes at
                    // once.
                    c.bossIndex = c.partRecords.indexOfFirst { !it.skipped }
                        .let { if (it < 0) parts.size else it }
                    if (c.bossIndex >= parts.size) finishBoss()
                }
            } else
            {
                if (input !is SessionInput.SelfMarked) return
                val i = c.bossIndex
                c.partRecords[i] = c.partRecords[i].copy(mark = input.mark)
                var j = i + 1
                // Skipped parts get no mark, so the cursor jumps past them. Records line up with
                // parts by index because each part adds exactly one record, in order.
                while (j < parts.size && c.partRecords[j].skipped) j += 1
                c.bossIndex = j
                if (c.bossIndex >= parts.size) finishBoss()
            }
        }

        fun finishBoss()
        {
            val c = s.cur ?: return
            val cq = c.bossCq!!
            val occurrenceId = c.occurrenceId
            val existing = c.partRecords
            val anyFail = existing.any { it.skipped || it.mark != SelfMark.FULL || it.confidence != Confidence.SURE }
            // A pass needs a non-practice attempt with one record per part, none skipped, and each
            // part marked FULL with SURE confidence. For example, three parts with one PARTIAL
            // mark fail.
            val passed = !c.bossPractice && existing.size == c.bossParts.size && !anyFail
            for (rec in existing)
            {
                val qk = QKey(cq, rec.part)
                val sub = when (rec.part) {
                    "\u0995", "\u0996" -> "ka-kha"
                    "\u0997" -> "ga"
                    else -> "gha"
                }
                val outcome = when {
                    rec.skipped -> Outcome.SKIPPED
                    // A PARTIAL mark is recorded as INCORRECT, with the partial flag set
                    // separately.
                    rec.mark == SelfMark.FULL -> Outcome.CORRECT
                    else -> Outcome.INCORRECT
                }
                out += answerEvent(
                    qk, c, AnswerMode.BOSS, Phase.BOSS, sub, Grading.SELF, null,
                    rec.mark, rec.skipped, outcome,
                    rec.mark == SelfMark.PARTIAL,
                    rec.confidence,
                    keyHashFor(qk),
                    bossCanonicalQuestionId = cq
                )
            }
            // This count is taken before the boss event is appended, so drop(before) keeps only
            // milestones listed after it.
            val before = derived().milestones.size
            out += BossEventV2(EventIdsV2.boss(s.sessionId, cq), now, today, zone.id,
                c.task.topicId ?: "", cq, occurrenceId, passed,
                c.bossPractice, existing.map { BossPartV2(it.part, it.mark, it.confidence) })
            // Only milestones reached by this boss attempt count towards its result
            val reached = derived().milestones.drop(before).filter { it.at == now }
            s.milestones += reached
            c.bossResult = JSONObject().put("passed", passed)
                .put("xp", reached.sumOf { it.xp })
            s.view = "bossResult"
        }

        fun handle(input: SessionInput)
        {
            when (s.view) {
                "intro" -> if (input == SessionInput.Begin || input == SessionInput.Next) {
                    s.cursor += 1; advance()
                }
                "read" -> when (input) {
                    SessionInput.ReadOpened -> s.readOpened = true
                    SessionInput.ReadDone, SessionInput.Next -> {
                        s.viewTask?.topicId?.let {
                            // The event id is fixed per session and topic, so repeated read-done
                            // inputs produce the same id. No event is sent when the task has no
                            // topic.
                            out += MissionEvent(
                                "mission:${s.sessionId}:$it:read-done", now,
                                today, zone.id, it, "read-done", s.sessionId
                            )
                        }
                        s.cursor += 1; advance()
                    }
                    else -> {}
                }
                "boss" -> bossInput(input)
                "bossResult" ->
                    if (input == SessionInput.Next || input == SessionInput.Begin)
                    {
                        s.cursor += 1; advance()
                    }
                "question" -> questionInput(input)
                "feedback" -> when (input) {
                    SessionInput.Next ->
                    {
                        // Only Next from feedback counts a finished item. Every other view
                        // advances the cursor alone.
                        s.done += 1; s.cursor += 1
                        advance()
                    }
                    SessionInput.OpenTeaching ->
                    {
                        s.cur?.assists?.add("teaching")
                    }
                    SessionInput.SolutionNext -> s.cur!!.let {
                        it.solutionShown = (it.solutionShown + 1).coerceAtMost(
                            solutionLines(
                                it
                            )
                        )
                    }
                    SessionInput.OtherBooksOpened -> s.cur?.assists?.add("other-books")
                    else -> {}
                }
                "worked" -> when (input) {
                    SessionInput.SolutionNext -> s.cur!!.let {
                        it.solutionShown = (it.solutionShown + 1).coerceAtMost(
                            exampleLines(it)
                        )
                    }
                    SessionInput.NextWorkedStep, SessionInput.Next, SessionInput.Begin ->
                    {
                        val c = s.cur!!
                        // Each Next reveals one more step until all are shown. Only then does the
                        // session move on.
                        if (c.solutionShown < exampleLines(c))
                        {
                            c.solutionShown += 1
                        } else
                        {
                            s.cursor += 1; advance()
                        }
                    }
                    else -> {}
                }
                "selfcheck" -> selfInput(input)
                "summary" -> {}
                else ->
                {
                    // Unknown views advance without moving the cursor.
                    if (input == SessionInput.Next) advance()
                }
            }
        }

        /** Worked examples show ONE ('next') step at a time — count the printed
         *  steps so the session knows when to move on to the next question. */
        fun exampleLines(c: Cur): Int =
            getWorld().occurrence(c.occurrenceId)?.let { occ ->
                getCards().solutionFor(
                    parseKey(c.key), occ,
                    getWorld().entry(c.key)?.entry
                ).size
            } ?: 0
    }
}
