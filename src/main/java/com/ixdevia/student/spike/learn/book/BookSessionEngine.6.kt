package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.AnswerMode
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.FeedbackTone
import com.ixdevia.student.spike.learn.engine.ItemHeader
import com.ixdevia.student.spike.learn.engine.Outcome
import com.ixdevia.student.spike.learn.engine.Phase
import com.ixdevia.student.spike.learn.engine.ReviewTag
import com.ixdevia.student.spike.learn.engine.SelfMark
import com.ixdevia.student.spike.learn.engine.SessionDriver
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.engine.TodayPlanner
import com.ixdevia.student.spike.learn.index.KeyHash
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.store.Profile

import java.time.ZoneId
import kotlin.math.min

class BookSessionEngine(private val profile: Profile) : SessionDriver {

    private inner class Run(private val session: BS, private val now: Long, private val zone: ZoneId) {

        fun keyHashFor(q: QKey): String {
            val ref = world.entry(q.freshKey)
            // A pool entry that already holds a key hash is returned as is, without recomputing.
            ref?.entry?.keyHash?.let { return it }
            // 池外的题：取第一个带答案信息的出处现算；找不到或计算失败时退回全零占位哈希
            val occ = world.occurrencesOf(q.canonicalQuestionId)
                .firstOrNull { it.keyLabel != null || it.parts.isNotEmpty() || it.solution.isNotEmpty() }
                ?: return "kh1:" + "0".repeat(64)
            return runCatching {
                if (occ.kind == "mcq") KeyHash.mcq(occ.keyLabel ?: "",
                    occ.options.map { world.lines(it.lines) })
                else {
                    // If the key has no part, or no part carries that label, the whole
                    // occurrence's answer and solution are used.
                    val part = q.part?.let { p -> occ.parts.firstOrNull { it.label == p } }
                    KeyHash.written(q.part, world.lines(part?.answer ?: occ.answer),
                        world.lines(part?.solution ?: occ.solution))
                }
            }.getOrDefault("kh1:" + "0".repeat(64))
        }

        fun feedback(c: Cur, outcome: Outcome, confidence: Confidence?, mark: SelfMark?) {
            val e = world.entry(c.key)?.entry
            // An entry with keySupport.n == 1 never gets the Hyper tone and never triggers a
            // reinsert.
            val isDual = e?.keySupport?.n == 1
            // 自信却答错：有自评时看自评是否为零分，否则看判分结果
            val hesitant = confidence == Confidence.SURE &&
                (if (mark != null) mark == SelfMark.NONE else outcome == Outcome.INCORRECT)
            val mode = c.task.mode
            val covered = c.cellId?.let { world.cell(it) }?.let { derived().topics[it.topicId]?.covered } == true
            val hyper = hesitant && (mode == AnswerMode.MISSION || mode == AnswerMode.REVIEW) && !isDual &&
                (c.task.phase != Phase.SCOUT || covered)
            // Branch order matters: a skip stays Neutral even when the answer was sure, and
            // PARTIAL outranks Wrong.
            c.tone = when {
                outcome == Outcome.SKIPPED -> FeedbackTone.Neutral
                outcome == Outcome.CORRECT && confidence == Confidence.SURE -> FeedbackTone.Right
                outcome == Outcome.CORRECT -> FeedbackTone.Guess
                mark == SelfMark.PARTIAL -> FeedbackTone.Neutral
                hyper -> FeedbackTone.Hyper
                else -> FeedbackTone.Wrong
            }.name
            c.revealed = true
            // 1 means solution lines exist and -1 means there are none. A correct answer leaves
            // the value unchanged.
            if (outcome != Outcome.CORRECT) c.solutionShown = if (solutionLines(c) > 0) 1 else -1
            // 任务中自信答错、本节新题还够时，在三题之后补插一道同节题（每节只补一次）
            if (hesitant && !isDual && mode == AnswerMode.MISSION && c.cellId != null
                && c.task.phase != Phase.SCOUT && c.cellId !in session.reinserted
                && guard().freshLeft(c.cellId!!) >= 3) {
                c.hyperSoon = true; session.reinserted.add(c.cellId!!)
                // The insert slot is clamped to the last index. For example, cursor 5 and size 7
                // give min(8, 6) = 6, so the task lands before the final one.
                session.plan.add(min(session.cursor + 3, session.plan.size - 1),
                    Task("item", cellId = c.cellId, phase = Phase.REINSERT, mode = AnswerMode.MISSION,
                        purpose = Purpose.LOOP, optional = false))
                session.inserted++
            }
            session.view = "feedback"
        }

        fun header(t: Task?, cellId: String?): ItemHeader {
            val entry = session.cur?.key?.let { world.entry(it) }?.entry
            // 深夜时段额外给出剩余题数与预计分钟数
            val late = if (StudyTime.inLateWindow(now, zone, profile)) {
                val items = session.plan.drop(session.cursor).filter { it.isItem }
                // Boss items count as 8 minutes and others as 1.5. For example, one boss plus
                // three items gives 8 + 4.5 = 12.5 minutes, counted from the cursor on.
                items.size to TodayPlanner.minutesOf(items.sumOf { if (it.t == "boss") 8.0 else 1.5 })
            } else null
            // A missing entry is tagged as Reviewed.
            val tag = if (entry?.unreviewed == true) ReviewTag.Unreviewed else ReviewTag.Reviewed
            val topicId = t?.topicId ?: cellId?.let { world.cell(it) }?.topicId ?: session.topicId
            // The shown position is done + 1, so it counts the current item.
            return ItemHeader(session.modeLabel, session.planned, session.done, session.done + 1,
                session.inserted, tag, topicId, cellId, late?.first, late?.second)
        }

        fun cardState(c: Cur, extraPanels: List<CardPanel> = emptyList()): CardState {
            val occ = world.occurrence(c.occurrenceId)
            val optionStates = HashMap<String, String>()
            // 选择题着色：已判分时标出正确/所选错误/其余，未判分或有冲突时只标所选
            if (occ != null && occ.kind == "mcq" && c.selected != null) {
                // Full colouring needs a graded outcome with no conflict.
                if (!c.conflict && !c.ungraded && c.outcome != null) {
                    val keyLabel = cards.keyLabelOn(occ, world.entry(c.key)?.entry,
                        world.entry(c.key)?.entry?.keyOptionHash ?: cards.offPoolKeyHash(parseKey(c.key)))
                    for (option in occ.options) {
                        optionStates[option.label] = if (option.label == keyLabel) "correct"
                        else if (option.label == c.selected) "wrong" else "dim"
                    }
                } else {
                    optionStates[c.selected!!] = "selected"
                }
            }
            return CardState(revealed = c.revealed || c.hintRevealed, optionStates = optionStates,
                solutionShown = c.solutionShown, extraPanels = extraPanels)
        }
    }
}
