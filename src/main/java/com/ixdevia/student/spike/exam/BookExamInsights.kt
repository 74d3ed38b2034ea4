package com.ixdevia.student.spike.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.engine.ExamResult
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.clean.ExamCta
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.clean.ExamRow
import com.ixdevia.student.spike.ui.clean.ExamTopBar
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.state.EmptyState
import com.ixdevia.student.spike.ui.state.StateAction
import com.ixdevia.student.spike.ui.theme.Bl

private const val SKIP_ROWS = 6

/**
 * Result screen of a book mock test: score hero, fix or retake CTA, per-item review
 * rows and the per-item review sheet.
 */
@Composable
fun BookResultContent(
    nav: Navigator,
    repo: LearningRepository,
    s: LearningSnapshot,
    examId: String,
) {
    val t = Bl.colors
    val grade = configOf(s)
    val all = ExamData.events(s)
    val myBooks = s.profile.myBooks

    val bilingual = s.profile.bilingual
    // repo is not a key, so the result is rebuilt only when the events, the book list or the
    // bilingual flag change.
    val result = remember(all, myBooks, bilingual) {
        ExamData.bookEngine(repo)
            ?.examResult(examId, all, s.profile.myBooks, s.profile.bilingual)
    }
    // Recomputed when the events or the grade config change.
    val meta = remember(all, grade) { BookExam.meta(grade, all, examId) }
    // Either lookup can fail, and both the score hero and the review rows need both values. The
    // early return shows the empty state and skips every state declared below.
    if (result == null || meta == null) {
        ExamFrame(
            title = "ফলাফল",
            onBack = { nav.pop() },
            testTag = "exam-result",
            dailyTabs = listOf("পরীক্ষা"),
        ) {
            EmptyState(
                icon = BlIcons.clipboardCheck,
                title = "এই মডেল টেস্টের ফল খুঁজে পাওয়া যায়নি",
                body = "হয়তো শেখার রেকর্ড মুছে ফেলা হয়েছে। নতুন একটা মডেল টেস্ট দিয়ে দেখো।",
                action = StateAction("আরেকটা মডেল টেস্ট দিই", { nav.push(Route.Tab(MainTab.Exam)) }, "result-new-mock"),
            )
        }
        return
    }
    // index into result.items; -1 while no review sheet is open
    var selected by rememberSaveable { mutableIntStateOf(-1) }
    // A practice-only test never gets the fix CTA, even with a non-empty fix list. It gets the
    // note and the retake CTA instead.
    val nf = result.fixList.isNotEmpty() && !result.score.practiceOnly
    // end-of-mock XP delta
    val xp = remember(s.derived, all, examId) {
        ExamClean.mockXp(s.derived.milestones, all, examId)
    }
    val isCq = result.format == ExamFormat.CQ
    val cqParts = remember(all, examId) {
        // MCQ results have no part scores, so the rows get an empty map.
        if (isCq) ExamText.bookCqPartScores(all, examId) else emptyMap<String, CqPartScore>()
    }
    // Keyed only on examId, so repo.now() is read once when this result first composes and is not
    // re-checked while the screen stays open.
    val justFinished = remember(examId) {
        ExamClean.justFinished(all, examId, repo.now())
    }
    // today's date from the repository clock, re-read when the snapshot time changes
    val today = remember(s.now) { ExamData.today(repo) }

    Column(
        Modifier
            .fillMaxSize()
            .background(t.canvas)
            .testTag("exam-result"),
    ) {
        ExamTopBar(title = "ফলাফল", dailyTabs = listOf("পরীক্ষা"), onBack = { nav.pop() })
        // The weight lets the scroll area fill the height left under the top bar instead of
        // measuring its whole content.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            PageColumn {
                ScoreHero(result, meta, today, xp, justFinished) { nav.push(Route.Calibration) }

                // fix CTA when there is something to fix, otherwise the retake CTA
                if (nf) {
                    val wrong = ExamText.fixWrongCount(result)
                    ExamCta(ExamText.fixStartLabel(wrong), { nav.push(bookFixSession(result)) }, icon = BlIcons.chevronRight, testTag = "result-fix-add")
                } else {
                    if (result.score.practiceOnly) {
                        ExamMeta(
                            text = "আগে দেখা উদ্দীপক ছিল, তাই এই টেস্ট থেকে রিভিশনে কিছু যায় না।",
                            modifier = Modifier.testTag("result-fix-practice"),
                        )
                    }
                    ExamCta("আরেকটা মডেল টেস্ট দিই", { nav.push(Route.Tab(MainTab.Exam)) }, primary = true, testTag = "result-new-mock")
                }

                // per-item review entries (MCQ: only wrong ones;
                // CQ: all answers)
                val picks = if (isCq) result.items else ExamClean.wrongItems(result)
                if (picks.isNotEmpty()) {
                    // The review index is passed as a getter and a setter so the rows read and
                    // change the one sheet state owned here.
                    Group { bookResultItemsContent(isCq, picks, s, grade, result, cqParts, reviewIndexState = { selected }, setReviewIndex = { selected = it }) }
                }
                val skip = ExamClean.skippedItems(result)
                if (skip.isNotEmpty()) {
                    Group { bookResultSkippedContent(skip, s, grade, result, cqParts, reviewIndexState = { selected }, setReviewIndex = { selected = it }) }
                }

                // review-all row, then the calibration row
                Column {
                    ExamRow(
                        title = "সব প্রশ্ন আবার দেখো",
                        leading = {},
                        onClick = { selected = 0 },
                        testTag = "result-review-all",
                        // MCQ-only: CQ answers are the full item list above.
                        showChevron = !isCq,
                    )
                    // calibration row only when sureLine has a line to show
                    ExamClean.sureLine(result)?.let { line ->
                        ExamRow(
                            title = "আত্মবিশ্বাসের হিসাব",
                            leading = {},
                            callout = line,
                            onClick = { nav.push(Route.Calibration) },
                            showChevron = false,
                            testTag = "result-calibration",
                            calloutTestTag = "result-calibration-line",
                        )
                    }
                }
            }
        }
    }

    // per-item fullscreen review sheet
    val n = result.items.size
    // Any index outside 0 until n keeps the sheet closed, so -1, or a stale index after the item
    // list shrinks, shows nothing.
    if (selected in 0 until n) {
        ReviewSheet(
            nav, repo, s, result, selected,
            setReviewIndex = { selected = it },
            onClose = { selected = -1 },
        )
    }
}

// review session over the distinct patterns of the result's fix list
fun bookFixSession(r: ExamResult): Route.Session =
    Route.Session(SessionRequest.Review(r.fixList.map { it.patternId }.distinct()).toJson())

// CQ mocks show the self-given mark as raw/max; other formats use ExamText.scoreLine.
fun bookScoreLine(result: ExamResult): String =
    if (result.format == ExamFormat.CQ) {
        "নিজে দেওয়া নম্বর: %s/%s".format(ExamText.num(result.score.raw), ExamText.num(result.score.max))
    } else ExamText.scoreLine(result.score)

/**
 * A max of 0 gives 0f instead of dividing by zero, and the clamp keeps the meter within 0 to 1
 * when raw exceeds max.
 */
fun bookMeterFraction(result: ExamResult): Float =
    if (result.format == ExamFormat.CQ) {
        (if (result.score.max > 0) (result.score.raw / result.score.max).toFloat() else 0f).coerceIn(0f, 1f)
    } else ExamText.meterFraction(result)
