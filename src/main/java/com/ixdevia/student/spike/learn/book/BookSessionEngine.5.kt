package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.AnswerMode
import com.ixdevia.student.spike.learn.engine.AnswerV2
import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.ChoiceResponse
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.EventIdsV2
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.Outcome
import com.ixdevia.student.spike.learn.engine.Phase
import com.ixdevia.student.spike.learn.engine.SelfMark
import com.ixdevia.student.spike.learn.engine.SessionDriver
import com.ixdevia.student.spike.learn.engine.SessionInput
import com.ixdevia.student.spike.learn.index.CellLabel
import com.ixdevia.student.spike.learn.index.Grading
import com.ixdevia.student.spike.learn.index.KeyHash
import com.ixdevia.student.spike.learn.index.QKey
import java.time.ZoneId
import kotlin.math.max

class BookSessionEngine : SessionDriver {

    private inner class Run(
        private val s: BS,
        private val out: ArrayList<LearningEvent>,
        private val now: Long,
        private val zone: ZoneId,
        private val today: String,
    ) {
        // ── read models ──────────────────────────────────────────────────────

        /** Number of solution lines printed for the current card's question. */
        fun solutionLines(c: Cur): Int {
            // An unknown occurrence gives 0 lines.
            val occ = world.occurrence(c.occurrenceId) ?: return 0
            val qk = parseKey(c.key)
            val ref = world.entry(c.key)
            return cards.solutionFor(qk, occ, ref?.entry).size
        }

        // ── inputs: question phase ───────────────────────────────────────────

        fun hint(c: Cur) {
            val entry = world.entry(c.key)?.entry ?: return
            // Once every hint is used, further requests do nothing.
            if (c.hints >= entry.hints.size) return
            c.hints += 1
            c.assists += "hint${c.hints}"
            // c.hints is a 1-based count, so after the first request c.hints is 1, the assist is
            // "hint1" and entry.hints[0] is read.
            val h = entry.hints[c.hints - 1]
            if (h.kind == "solution") {
                // a solution hint reveals the answer
                reveal(entry.q, null, "hint", c.occurrenceId)
                c.hintRevealed = true
            }
        }

        fun questionInput(input: SessionInput) {
            val c = s.cur ?: return
            when (input) {
                is SessionInput.Choice -> c.selected = input.optionId
                is SessionInput.Submit -> if (c.selected != null) grade(c, input.confidence, false)
                SessionInput.Skip, SessionInput.SelfSkip -> grade(c, null, true)
                SessionInput.Hint, SessionInput.Reveal -> hint(c)
                SessionInput.AskOpened -> c.assists += "ask"
                SessionInput.OpenTeaching -> c.assists += "teaching"
                SessionInput.OtherBooksOpened -> c.assists += "other-books"
                else -> {}
            }
        }

        fun selfInput(input: SessionInput) {
            val c = s.cur ?: return
            val qk = parseKey(c.key)
            when (input) {
                is SessionInput.SelfConfidence -> if (!c.revealed) {
                    c.confidence = input.confidence
                    reveal(qk, null, "session", c.occurrenceId)
                    c.revealed = true
                }
                is SessionInput.SelfMarked -> if (c.revealed && c.outcome == null && !c.skipped) {
                    selfMark(c, input.mark)
                }
                SessionInput.SelfSkip, SessionInput.Skip -> if (c.outcome == null) {
                    // a skip reveals the answer and is recorded as skipped
                    if (!c.revealed) { reveal(qk, null, "session", c.occurrenceId); c.revealed = true }
                    c.skipped = true
                    c.confidence = null
                    record(c, qk, null, null, true, Outcome.SKIPPED, false, null)
                    s.skippedCount += 1
                }
                SessionInput.Hint, SessionInput.Reveal -> hint(c)
                SessionInput.AskOpened -> c.assists += "ask"
                // Next advances only after the card is skipped or has an outcome; done and cursor
                // move together.
                SessionInput.Next -> if (c.skipped || c.outcome != null) {
                    s.done += 1; s.cursor += 1; advance()
                }
                else -> {}
            }
        }

        fun selfMark(c: Cur, mark: SelfMark) {
            val qk = parseKey(c.key)
            // PARTIAL is recorded as INCORRECT with the partial-credit flag set, e.g. PARTIAL
            // gives outcome INCORRECT and partial true.
            val outcome = if (mark == SelfMark.FULL) Outcome.CORRECT else Outcome.INCORRECT
            record(c, qk, null, mark, false, outcome, mark == SelfMark.PARTIAL, c.confidence)
            feedback(c, outcome, c.confidence, mark)
        }

        // ── grading + recording ──────────────────────────────────────────────

        fun grade(c: Cur, confidence: Confidence?, skipped: Boolean) {
            val qk = parseKey(c.key)
            val occ = world.occurrence(c.occurrenceId) ?: return
            val ref = world.entry(c.key)
            val entry = ref?.entry

            // a question whose sources conflict is shown as revealed, not graded
            if (world.agreement(qk.canonicalQuestionId) == "conflict") {
                reveal(qk, null, "feedback", c.occurrenceId)
                c.outcome = Outcome.REVEALED
                c.conflict = true
                c.revealed = true
                s.view = "feedback"
                c.tone = "Neutral"
                // counted as shown, not graded
                s.shownUngraded += 1
                return
            }

            // An ungraded card keeps the skip flag on the card but writes no answer event and
            // leaves skippedCount unchanged.
            if (c.ungraded) {
                // no grading: reveal the printed answer if there is one
                if (cards.hasAnswer(qk)) {
                    reveal(qk, null, "feedback", c.occurrenceId)
                    c.revealed = true
                }
                c.outcome = Outcome.REVEALED
                c.skipped = skipped
                s.view = "feedback"
                c.tone = "Neutral"
                // counted as shown, not graded
                s.shownUngraded += 1
                return
            }

            if (skipped) {
                record(c, qk, null, null, true, Outcome.SKIPPED, false, null)
                s.skippedCount += 1
                feedback(c, Outcome.SKIPPED, null, null)
                return
            }

            // A selected label that matches no option ends grading with nothing recorded.
            val pickedOption = occ.options.firstOrNull { it.label == c.selected } ?: return
            val hash = KeyHash.optionHash(world.lines(pickedOption.lines))
            // Without a pool entry, the key hash comes from cards.offPoolKeyHash.
            val correctHash = entry?.keyOptionHash ?: cards.offPoolKeyHash(qk)
            // Compares the hash of the picked option's printed lines, not its label, against the
            // key hash.
            val outcome = if (hash == correctHash) Outcome.CORRECT else Outcome.INCORRECT
            c.confidence = confidence
            record(c, qk, ChoiceResponse(pickedOption.label, hash), null, false, outcome, false, confidence)
            feedback(c, outcome, confidence, null)
        }

        fun record(
            c: Cur,
            q: QKey,
            choice: ChoiceResponse?,
            mark: SelfMark?,
            skipped: Boolean,
            outcome: Outcome,
            partial: Boolean,
            confidence: Confidence?,
        ) {
            c.outcome = outcome
            c.selfMark = mark
            val entry = world.entry(q.freshKey)
            // freshness only applies to a review task in the review phase
            val reviewFresh = when (c.task.mode) {
                AnswerMode.REVIEW -> if (c.task.phase == Phase.REVIEW)
                    book(derived()).fresh.freshAt(q.freshKey, now, "\uffff", today, c.presentedAt) else null
                else -> null
            }
            // Counted before the event is appended, so the later drop keeps only milestones beyond
            // this count.
            val milestonesBefore = derived().milestones.size
            val topicId = c.cellId?.let { world.cell(it)?.topicId }
            // Read before the answer event is appended, while hitAfter is read after it, so the
            // pair describes this one answer.
            val stateBefore = if (topicId != null) {
                c.cellId?.let { derived().topics[topicId]?.cells?.get(it)?.state } ?: CellState.EMPTY
            } else null

            // one answer event per recorded answer
            val ev = answerEvent(
                q = q, c = c, mode = c.task.mode, phase = c.task.phase ?: Phase.PRACTICE,
                ring = entry?.cell?.ring?.code ?: ringOf(q),
                grading = Grading.valueOf(c.grading), choice = choice, mark = mark,
                skipped = skipped, outcome = outcome, partial = partial, confidence = confidence,
                keyHash = entry?.entry?.keyHash ?: keyHashFor(q),
                reviewFresh = reviewFresh, groupKey = entry?.entry?.groupKey,
            )
            out += ev
            // Only graded answers that were not correct mark the cell as missed.
            if (!skipped && outcome != Outcome.CORRECT) c.cellId?.let { s.missedCells += it }

            // cell state before and after this answer, and whether the hit counts
            if (topicId != null && stateBefore != null && !skipped) {
                val fold = c.cellId?.let { book(derived()).folds[it] }
                c.hitBefore = stateBefore
                c.hitAfter = c.cellId?.let { derived().topics[topicId]?.cells?.get(it)?.state }
                    ?: CellState.EMPTY
                // Counts only when the fold exists, is closable and accepts this event.
                c.hitCounted = fold != null && fold.label == CellLabel.CLOSABLE && fold.qualifying(ev)
                c.hitAssisted = c.assists.isNotEmpty()
            }

            // Skips are counted here too, though they fall into none of the buckets below.
            s.answered += 1
            // Order matters: an assisted correct answer goes to assistedRight even when marked
            // sure, and every non-correct graded answer lands in wrong.
            if (!skipped) when {
                outcome == Outcome.CORRECT && c.assists.isNotEmpty() -> s.assistedRight += 1
                outcome == Outcome.CORRECT && confidence == Confidence.SURE -> s.sure += 1
                outcome == Outcome.CORRECT -> s.guess += 1
                else -> s.wrong += 1
            }

            // milestones reached by this answer
            c.milestones = derived().milestones.drop(milestonesBefore).filter { it.at == now }
            s.milestones += c.milestones
        }

        fun answerEvent(
            q: QKey,
            c: Cur,
            mode: AnswerMode,
            phase: Phase,
            ring: String,
            grading: Grading,
            choice: ChoiceResponse?,
            mark: SelfMark?,
            skipped: Boolean,
            outcome: Outcome,
            partial: Boolean,
            confidence: Confidence?,
            keyHash: String,
            reviewFresh: Boolean? = null,
            groupKey: String? = null,
            bossId: String? = null,
        ): AnswerV2 {
            val ref = world.entry(q.freshKey)
            return AnswerV2(
                eventId = EventIdsV2.answer(s.sessionId, null, s.ordinal++, q),
                ts = now,
                studyDay = today,
                zone = zone.id,
                sessionId = s.sessionId,
                mode = mode,
                phase = phase,
                q = q,
                occurrenceId = c.occurrenceId,
                keyOccurrenceId = ref?.entry?.keyOccurrenceId ?: c.occurrenceId,
                ring = ring,
                cellId = ref?.cell?.cellId,
                grading = grading,
                choice = choice,
                selfMark = mark,
                skipped = skipped,
                outcome = outcome,
                partialCredit = partial,
                confidence = if (skipped) null else confidence,
                assistUsed = c.assists.isNotEmpty(),
                assists = c.assists.toList(),
                keyHash = keyHash,
                indexValues = indexOf(q),
                releaseValues = releaseOf(q),
                reviewFresh = reviewFresh,
                groupKey = groupKey,
                presentMs = max(0L, now - c.presentedAt),
                activeMs = null,
                bossId = bossId,
                typedNorm = null,
            )
        }

        /** Ring code for a question, from its part label or its first occurrence's kind. */
        fun ringOf(q: QKey): String {
            // The first two part labels share one ring; any unlisted part label maps to "gha".
            if (q.part != null) return when (q.part) {
                "\u0995", "\u0996" -> "ka-kha"
                "\u0997" -> "ga"
                else -> "gha"
            }
            val kind = world.occurrencesOf(q.canonicalQuestionId).firstOrNull()?.kind
            // No occurrences, or a first occurrence of another kind, gives "ga".
            return if (kind == "mcq") "mcq" else "ga"
        }
    }
}
