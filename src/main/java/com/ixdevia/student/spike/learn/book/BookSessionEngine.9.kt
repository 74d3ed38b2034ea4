package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.BoardSnapshot
import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.CellUi
import com.ixdevia.student.spike.learn.engine.EngineCopy
import com.ixdevia.student.spike.learn.engine.FeedbackTone
import com.ixdevia.student.spike.learn.engine.MilestoneKind
import com.ixdevia.student.spike.learn.engine.Nudges
import com.ixdevia.student.spike.learn.engine.Phase
import com.ixdevia.student.spike.learn.engine.SessionDriver
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.engine.SummaryRow
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.store.Profile
import com.ixdevia.student.spike.learn.text.bnDigits

import java.time.ZoneId

class BookSessionEngine(
    private val engine: BookEngine,
    private val profile: Profile,
) : SessionDriver {

    private inner class Run(
        private val s: BS,
        private val now: Long,
        private val zone: ZoneId,
        private val today: String,
    ) {

        /** The label of the question's part: the paper's own level names first,
         *  then the printed ones. null when the question has no part or no name
         *  is found for it. */
        fun levelName(q: QKey): String? {
            val part = q.part ?: return null
            val names =
                world.papers.firstOrNull()?.paper?.vocab?.cqLevelNames.orEmpty()
            // Only the first paper's level names are consulted. A part missing there falls back to
            // the printed names, and a part found in neither gives null, not a bare part letter.
            val bn = names[part] ?: PrintedCopy.LEVELS[part] ?: return null
            return "$part · $bn"
        }

        /** The guide text for the question's part; every other question gets the
         *  short-answer guide. */
        fun guideFor(q: QKey, c: Cur): String {
            val occ = world.occurrence(c.occurrenceId)
            return when {
                q.part == "ক" -> config.copy("guide.ka")
                q.part == "খ" -> config.copy("guide.kha")
                q.part == "গ" -> config.copy("guide.ga")
                q.part == "ঘ" -> config.copy("guide.gha")
                occ?.kind == "short" || occ?.kind == "written" -> config.copy("guide.short")
                else -> config.copy("guide.short")
            }
        }

        fun board(topicId: String?): BoardSnapshot? {
            topicId ?: return null
            val td = derived().topics[topicId] ?: return null
            val tm = world.board(topicId) ?: return null
            val board = tm.second ?: return null
            return BoardSnapshot(
                topicId,
                board.cells.map { ix ->
                        val cd = td.cells[ix.cellId]
                        // A cell with no recorded start state is never marked changed. The check
                        // compares the current state's name with the stored string.
                        CellUi(
                            ix.cellId,
                            ringOfPrinted(ix.ring),
                            ix.wedge,
                            cd?.state ?: CellState.EMPTY,
                            cd?.review?.due == true,
                            // Changed since the session started.
                            s.startStates[ix.cellId].let { st ->
                                st != null && st != cd?.state?.name
                            },
                        )
                },
                td.bossPassed,
                td.sealed,
            )
        }

        fun summary(): SessionView.Summary {
            val ms = s.milestones
            // Both first closes and re-closes count toward the "এখন পারো" row. The progress line
            // at the end counts only first closes.
            val trulyClosed = ms.count { it.kind == MilestoneKind.CELL_CLOSED || it.kind == MilestoneKind.CELL_RECLOSED }
            val xp = ms.sumOf { it.xp }
            val tally = mutableListOf<SummaryRow>().apply {
                if (s.sure > 0) add(SummaryRow("ঠিক (নিশ্চিত)", s.sure.toString().bnDigits(), FeedbackTone.Right))
                if (s.assistedRight > 0) add(SummaryRow("সাহায্যে ঠিক", s.assistedRight.toString().bnDigits(), FeedbackTone.Neutral))
                if (s.guess > 0) add(SummaryRow("ঠিক (আন্দাজে)", s.guess.toString().bnDigits(), FeedbackTone.Guess))
                if (s.wrong > 0) add(SummaryRow("এখনো না", s.wrong.toString().bnDigits(), FeedbackTone.Wrong))
                if (s.skippedCount > 0) add(SummaryRow("জানি না", s.skippedCount.toString().bnDigits(), FeedbackTone.Neutral))
                if (trulyClosed > 0) add(SummaryRow("এখন পারো", EngineCopy.countXp(trulyClosed, xp), FeedbackTone.Right))
            }
            val d = derived()
            val scoutedSet = s.plan.filter { it.phase == Phase.SCOUT && it.cellId != null }
                .mapNotNull { it.cellId }.distinct()
            // A QuickCheck never gets the scout summary, even when its plan holds SCOUT steps.
            val isScout = scoutedSet.isNotEmpty() && s.request !is SessionRequest.QuickCheck
            // Each scouted cell is counted once. A cell missing from the world or the derived
            // topics does not count as a hole.
            val holesFound = scoutedSet.count { id ->
                world.cell(id)?.let { d.topics[it.topicId]?.cells?.get(id)?.hole } == true
            }
            // Order matters. QuickCheck wins first, then the empty-session case, then scout. A
            // stored emptyNote replaces either default empty message.
            val promptNote = when {
                s.request is SessionRequest.QuickCheck ->
                    if (s.answered == 0) s.emptyNote ?: "এই অংশের ছাপা প্রশ্ন বইগুলোতে পাওয়া যায়নি"
                    else "ঝাঁঝরা করা শেষ!"
                // A session counts as empty only if nothing was answered or shown ungraded and the
                // plan has no read or boss step.
                s.answered == 0 && s.shownUngraded == 0 &&
                    s.plan.none { it.t == "read" || it.t == "boss" } ->
                        s.emptyNote ?: "এখন করার মতো নতুন প্রশ্ন নেই — বোর্ডের জন্য প্রশ্নগুলো রাখা আছে"
                isScout -> EngineCopy.summaryScout(holesFound)
                else -> "এই সেশন শেষ!"
            }
            val praise = when {
                s.hintThenSolo -> "হিন্ট নিয়ে পরেরটা নিজে করেছ — এটাই ঠিক কৌশল।"
                s.recovered -> "ভুল থেকে ঠিকটায় গিয়েছ — এভাবেই শেখা মাথায় বসে।"
                // Since skips must be zero, this needs at least three answers. For example, 3
                // answered with 0 skipped earns the praise.
                s.answered - s.skippedCount >= 3 && s.skippedCount == 0 ->
                    "প্রতিটা প্রশ্নে মন দিয়ে চেষ্টা করেছ — এটাই আসল অনুশীলন।"
                else -> null
            }
            // Late-window offer: at least 45 minutes of late activity, or today
            // already counts as a study day.
            val nowInLate = StudyTime.inLateWindow(now, zone, profile)
            val extra = if (nowInLate) {
                val lateMs = Nudges.lateActiveMs(d, profile, now, zone, s.activeMs)
                // 45 * 60_000 ms is 2,700,000 ms. Outside the late window the offer is always
                // false and late activity is not measured.
                lateMs >= 45 * 60_000L || d.week.studyDays.contains(today)
            } else {
                false
            }
            // This session's misses whose recheck or repair falls on tomorrow.
            val tomorrow = StudyTime.plusDays(today, 1)
            // Misses whose cell can't be resolved are dropped. The list keeps the order of
            // s.missedCells.
            val burn = s.missedCells.filter { id ->
                val cd = world.cell(id)?.let { d.topics[it.topicId]?.cells?.get(id) }
                cd != null && (cd.recheckDay == tomorrow || cd.repairDay == tomorrow)
            }
            // Cells that were empty when the session started and are no longer empty.
            val filledFresh = s.startStates.count { (id, st) ->
                st == "EMPTY" &&
                    (world.cell(id)?.let { d.topics[it.topicId]?.cells?.get(id)?.state ?: CellState.EMPTY }
                        ?: CellState.EMPTY) != CellState.EMPTY
            }
            val closedDone = s.milestones.count { it.kind == MilestoneKind.CELL_CLOSED }
            // The correct count adds sure, assisted and guessed answers. Wrong answers and skips
            // are left out.
            return SessionView.Summary(
                promptNote,
                tally,
                praise,
                board(s.topicId),
                EngineCopy.progressLine(filledFresh, closedDone),
                nowInLate,
                nowInLate && extra,
                burn.size,
                xp,
                s.sure + s.assistedRight + s.guess,
                s.answered,
                burn,
            )
        }
    }
}
