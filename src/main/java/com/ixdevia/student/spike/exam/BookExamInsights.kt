/*
 * Builds the Compose screens for a book mock test's result, readiness and confidence calibration.
 * It also has pure helpers that turn an ExamResult into score text, a meter fraction, a whole
 * percent and a confetti tier. BookResultContent derives the result and its meta from the
 * snapshot's events, then composes ScoreHero, one fix-or-retake CTA, the review rows and
 * ReviewSheet. The rows, the review-all row and ReviewSheet share one saveable selected index,
 * where -1 means no sheet is open. BookReadinessContent and BookCalibrationContent read the
 * readiness and calibration data already derived in the snapshot and keep only their own sheet
 * state; CalibBar draws one labelled percentage bar.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.config.Goal
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.engine.Calibration
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.engine.ExamResult
import com.ixdevia.student.spike.learn.engine.ExamResultItem
import com.ixdevia.student.spike.learn.engine.PastQuestions
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.card.PrintedCardView
import com.ixdevia.student.spike.ui.card.PrintedTap
import com.ixdevia.student.spike.ui.clean.ExamBar
import com.ixdevia.student.spike.ui.clean.ExamCta
import com.ixdevia.student.spike.ui.clean.ExamEyebrow
import com.ixdevia.student.spike.ui.clean.ExamHero
import com.ixdevia.student.spike.ui.clean.ExamLeadDot
import com.ixdevia.student.spike.ui.clean.ExamLink
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.clean.ExamRow
import com.ixdevia.student.spike.ui.clean.ExamSectionLabel
import com.ixdevia.student.spike.ui.clean.ExamSheetHead
import com.ixdevia.student.spike.ui.clean.ExamStat3
import com.ixdevia.student.spike.ui.clean.ExamTopBar
import com.ixdevia.student.spike.ui.clean.ExamType
import com.ixdevia.student.spike.ui.clean.ExamXpPill
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.motion.Confetti
import com.ixdevia.student.spike.ui.sheet.BlSheet
import com.ixdevia.student.spike.ui.state.EmptyState
import com.ixdevia.student.spike.ui.state.StateAction
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors
import kotlin.math.roundToInt

/**
 * Caps the skipped-item rows on the result page. With 9 skipped items only the first 6 get a row,
 * while the review-all row still steps through every index of result.items.
 */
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
    // The product config, read from the snapshot; it is used for titles and is a remember key for
    // the meta.
    val grade = configOf(s)
    val all = ExamData.events(s)
    val myBooks = s.profile.myBooks

    val bilingual = s.profile.bilingual
    // Recomputed only when the event list, myBooks or bilingual change. A null engine or an
    // unknown examId leaves result null and leads to the empty state below.
    val result = remember(all, myBooks, bilingual) {
        ExamData.bookEngine(repo)
            ?.examResult(examId, all, s.profile.myBooks, s.profile.bilingual)
    }
    val meta = remember(all, grade) { BookExam.meta(grade, all, examId) }
    // Both the engine result and the mock meta must exist. If either is missing, only the empty
    // frame with a new-mock action is shown.
    if (result == null || meta == null) {
        ExamFrame(
            title = "ফলাফল",
            onBack = { nav.pop() },
            tag = "exam-result",
            crumbs = listOf("পরীক্ষা"),
        ) {
            EmptyState(
                icon = BlIcons.clipboardCheck,
                title = "এই মডেল টেস্টের ফল খুঁজে পাওয়া যায়নি",
                body = "হয়তো শেখার রেকর্ড মুছে ফেলা হয়েছে। নতুন একটা মডেল টেস্ট দিয়ে দেখো।",
                action = StateAction("আরেকটা মডেল টেস্ট দিই", { nav.push(Route.Tab(MainTab.Exam)) }, "result-new-mock"),
            )
        }
        // Returning here skips the rest of the composable, so the selection state and the review
        // sheet are never created on this path.
        return
    }
    // index into result.items; -1 while no review sheet is open
    var selected by rememberSaveable { mutableIntStateOf(-1) }
    // The fix CTA needs at least one fix-list entry and a result that is not practice-only. A
    // practice-only result with fixes still gets the retake CTA, with the practice note above it.
    val nf = result.fixList.isNotEmpty() && !result.score.practiceOnly
    // end-of-mock XP delta
    val xp = remember(s.derived, all, examId) {
        ExamClean.mockXp(s.derived.milestones, all, examId)
    }
    val isCq = result.format == ExamFormat.CQ
    val cqParts = remember(all, examId) {
        // MCQ results get an empty part-score map, so MCQ rows never have CQ part marks.
        if (isCq) ExamText.bookCqPartScores(all, examId) else emptyMap<String, CqPartScore>()
    }
    val justFinished = remember(examId) {
        // Keyed only on examId, so whether the mock was just finished is judged once per exam
        // against the repository clock and is not re-read on later snapshots.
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
        ExamTopBar(title = "ফলাফল", crumbs = listOf("পরীক্ষা"), onBack = { nav.pop() })
        // weight(1f) gives the scrolling body whatever height the top bar leaves, so the top bar
        // stays fixed while the content scrolls.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            PageColumn {
                ScoreHero(result, meta, today, xp, justFinished) { nav.push(Route.Calibration) }

                // fix CTA when there is something to fix, otherwise the retake CTA
                if (nf) {
                    val wrong = ExamText.fixWrongCount(result)
                    // bookFixSession turns the fix list into a review-session route. The label
                    // comes from the wrong-answer count worked out by ExamText.
                    ExamCta(ExamText.fixStartLabel(wrong), { nav.push(bookFixSession(result)) }, icon = BlIcons.chevronRight, testTag = "result-fix-add")
                } else {
                    if (result.score.practiceOnly) {
                        ExamMeta(
                            text = "আগে দেখা উদ্দীপক ছিল, তাই এই টেস্ট থেকে রিভিশনে কিছু যায় না।",
                            modifier = Modifier.testTag("result-fix-practice"),
                        )
                    }
                    ExamCta("আরেকটা মডেল টেস্ট দিই", { nav.push(Route.Tab(MainTab.Exam)) }, testTag = "result-new-mock")
                }

                // per-item review entries (MCQ: only wrong ones;
                // CQ: all answers)
                val picks = if (isCq) result.items else ExamClean.wrongItems(result)
                if (picks.isNotEmpty()) {
                    // The rows get the selection as a getter and a setter rather than the value,
                    // so a tap writes the same selected state that the sheet below reads.
                    Group { bookResultItemsContent(isCq, picks, s, grade, result, cqParts, reviewIndexState = { selected }, setReviewIndex = { selected = it }) }
                }
                val skip = ExamClean.skippedItems(result)
                if (skip.isNotEmpty()) {
                    Group { bookResultSkippedContent(skip, s, grade, result, cqParts, reviewIndexState = { selected }, setReviewIndex = { selected = it }) }
                }

                // review-all row, then the calibration row
                Column {
                    // Opens the sheet at index 0. From there the prev and next buttons walk
                    // through result.items in order.
                    ExamRow(
                        title = "সব প্রশ্ন আবার দেখো",
                        lead = {},
                        onClick = { selected = 0 },
                        tag = "result-review-all",
                    )
                    // calibration row only when sureLine has a line to show
                    ExamClean.sureLine(result)?.let { line ->
                        ExamRow(
                            title = "আত্মবিশ্বাসের হিসাব",
                            sub = line,
                            lead = {},
                            onClick = { nav.push(Route.Calibration) },
                            tag = "result-calibration",
                            subTag = "result-calibration-line",
                        )
                    }
                }
            }
        }
    }

    // per-item fullscreen review sheet
    val n = result.items.size
    // Opens the sheet only for an in-range index, so -1 and any index at or past items.size
    // compose no sheet. With an empty items list, the review-all tap shows nothing.
    if (selected in 0 until n) {
        ReviewSheet(
            nav, repo, s, result, selected,
            onIndex = { selected = it },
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
 * The score meter's fill from 0 to 1. For CQ it is raw over max, clamped to the range; a max of 0
 * gives 0 instead of dividing. Other formats defer to ExamText.meterFraction.
 */
fun bookMeterFraction(result: ExamResult): Float =
    if (result.format == ExamFormat.CQ) {
        (if (result.score.max > 0) (result.score.raw / result.score.max).toFloat() else 0f).coerceIn(0f, 1f)
    } else ExamText.meterFraction(result)

/** The chapter / format / day meta line.
 *  e.g. "অধ্যায় ৫ · বহুনির্বাচনী · পেপার ২" — never a system id. */
internal fun bookMetaLine(meta: BookMockMeta, today: String): String = buildString {
    // A blank scope label is left out together with its separator, so the line then starts with
    // the format.
    if (meta.scopeLabel.isNotBlank()) append(meta.scopeLabel).append(" · ")
    append(ExamText.formatShort(meta.format))
    // The question count sits between two separators. For example, scope label "X" and 20
    // questions give "X · <format> · 20 টি প্রশ্ন · <day>", with the count formatted by
    // ExamText.n.
    append(" · ").append(ExamText.n(meta.questionCount)).append(" টি প্রশ্ন")
    append(" · ").append(ExamText.dayLabel(meta.day, today))
}

/** Screen reader label for the score meter. */
internal fun bookMeterContentDescription(result: ExamResult): String {
    val fmtCount = ExamText.num(result.score.max)
    // Uses the same rounded percent as the confetti tier, so what the screen reader hears matches
    // the fill the tier is judged on.
    val pct = ExamText.n(resultPercent(result))
    // Spell out what the number means — first reader of the score is young.
    return "নম্বর মিটার: $fmtCount-এর মধ্যে মোটের ${pct}%"
}

/** The calm lift token for a bar, by its fill fraction — a quiet gain line:
 *  partial fills tint mint, a full bar glows streak amber. Pure, JVM-testable. */
internal fun lift(fraction: Float, tok: BookMasteryTokens): Color = when {
    // Checks from the top down: 1.0 or more gets amberLift, 0.4 gets mintLift, and 0 or any
    // negative fraction falls to surfaceAlt.
    fraction >= 1f -> tok.amberLift
    fraction > 0f -> tok.mintLift
    else -> tok.surfaceAlt
}

/** Confetti tier for how celebrated [result]'s blaze should feel. Pure, jvm-tested. */
internal fun confettiTierFor(result: ExamResult): ConfettiTier {
    // A practice-only result never celebrates, however high its score.
    if (result.score.practiceOnly) return ConfettiTier.NONE
    // The percent comes from bookMeterFraction and rounds half up. A fraction of 0.895 gives 89.5,
    // which becomes 90 and the BIG tier; 0.875 gives 88 and the MED tier; 0.69 gives 69 and NONE.
    val percent = resultPercent(result)
    return when {
        percent >= 90 -> ConfettiTier.BIG
        percent >= 70 -> ConfettiTier.MED
        else -> ConfettiTier.NONE
    }
}

/** The score meter's fill as a whole percent. */
private fun resultPercent(result: ExamResult): Int = (bookMeterFraction(result) * 100).roundToInt()

/** The score hero: chapter/format/day eyebrow + big score + breakdown + reason
 *  meta lines, with a result-ready confetti burst on first open. */
@Composable
private fun ScoreHero(
    result: ExamResult,
    meta: BookMockMeta,
    today: String,
    xp: Int,
    fresh: Boolean,
    onBelowZero: () -> Unit,
) {
    val colors = Bl.colors
    val score = result.score
    val belowZero = ExamText.belowZero(result)
    val fraction = bookMeterFraction(result)
    // The confetti count for this hero. It starts at 0 and is set to 1 at most once, by the effect
    // below. It is plain remember state, so it starts at 0 again whenever the hero leaves
    // composition.
    var burst by remember { mutableIntStateOf(0) }

    // Celebrate once, on the first entry into this fresh result. Keyed on
    // examId so the effect restarts only for a different result.
    LaunchedEffect(result.examId) {
        // All of these must hold: no burst yet, a freshly finished exam, and ExamClean.celebrates
        // approving the result at this fill fraction. Only then is the one-time celebration check
        // asked.
        if (burst == 0 && fresh && ExamClean.celebrates(result, fraction)) {
            // Only the first celebration recorded for this exam lights the burst.
            if (ExamData.firstCelebration(result.examId)) burst = 1
        }
    }

    // In a Box, later children draw on top, and matchParentSize on the Confetti keeps the burst
    // inside the hero's bounds.
    Box {
        ExamHero(Modifier.testTag("result-hero"), true) {
            ExamEyebrow(
                "${ExamText.formatShort(result.format)} · ${ExamText.dayLabel(meta.day, today)}",
            )
            // Score + bengali /max as one semantic element
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .testTag("result-score")
                    .clearAndSetSemantics {
                        // clearAndSetSemantics drops the two Text nodes from accessibility. The
                        // row is read out as the single bookScoreLine string and exposed as a
                        // heading.
                        contentDescription = bookScoreLine(result)
                        heading()
                    },
            ) {
                Text(ExamText.num(score.raw), color = colors.textMain, style = ExamType.score)
                Text(
                    "/${ExamText.num(score.max)}",
                    color = colors.textSub,
                    style = ExamType.heroTitle.copy(fontWeight = FontWeight.Medium),
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            // Breakdown (only meaningful for MCQ) — a three-column stat line
            if (result.format == ExamFormat.MCQ) {
                // The correct, wrong and skipped counts are MCQ-only. The description read aloud
                // also passes meta.penalty to ExamText.breakdown, so the spoken line can reflect
                // negative marking.
                ExamStat3(
                    cells = listOf(
                        ExamText.n(score.correct) to "ঠিক",
                        ExamText.n(score.incorrect) to "ভুল",
                        ExamText.n(score.skipped) to "বাদ",
                    ),
                    modifier = Modifier.testTag("result-breakdown").clearAndSetSemantics {
                        contentDescription = ExamText.breakdown(score, meta.penalty)
                    },
                )
            }
            // XP reward + rules summary
            if (xp > 0) {
                ExamXpPill(
                    label = "+%s XP".format(ExamText.n(xp)),
                    modifier = Modifier.testTag("result-xp"),
                )
            }
            // With no rules line in the meta, nothing is drawn here.
            meta.rulesLine?.let {
                ExamMeta(it, modifier = Modifier.testTag("result-rules"))
            }
            // Matched against the literal "timeout" reason string in the meta. Any other reason
            // adds no line.
            if (meta.reason == "timeout") {
                ExamMeta(
                    text = "সময় শেষে নিজে থেকেই জমা হয়েছে",
                    modifier = Modifier.testTag("result-timeout"),
                )
            }
            if (score.practiceOnly) {
                ExamMeta(
                    text = "আগে দেখা উদ্দীপক — অনুশীলন",
                    color = colors.amberInk,
                    modifier = Modifier.testTag("result-practice-only"),
                )
            }
            // A null note from ExamText.sureNote draws nothing. Otherwise the note's own tone
            // picks how ToneLine styles it.
            ExamText.sureNote(result)?.let { note ->
                ToneLine(note.text, note.tone, tag = "result-sure-note")
            }
            // Below-zero is shown as calm truth: supportive language + a link
            // to guidance on when to guess.
            if (belowZero) {
                ExamMeta(
                    text = "মন খারাপ করো না — নেগেটিভ মার্কিংয়ে শুরুতে এমন অনেকেরই হয়। এই টেস্ট দেখিয়ে দিল কোথায় আন্দাজ ক্ষতি করছে।",
                    color = colors.textMain,
                    modifier = Modifier.testTag("result-below-zero-support"),
                )
                ExamLink(
                    text = "কখন আন্দাজ করবে, দেখে নাও",
                    icon = BlIcons.chevronRight,
                    onClick = onBelowZero,
                    testTag = "result-below-zero",
                )
            }
        }

        // Result-ready celebration over the hero.
        Confetti(
            count = burst,
            modifier = Modifier.matchParentSize(),
        )
    }
}

/**
 * One review row for an item: the title, a subtitle that depends on the format, a lead dot and,
 * for CQ only, a trailing verdict block. A tap runs onClick.
 */
@Composable
private fun ResultRow(
    snapshot: LearningSnapshot,
    config: ProductConfig,
    format: ExamFormat,
    item: ExamResultItem,
    cq: Map<String, CqPartScore>,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    val c = Bl.colors
    val isCq = format == ExamFormat.CQ
    val cellTitle = BookExam.cellTitle(snapshot.course, config, item.patternId)
    // Numbers are 1-based for people: an item at index 0 with no cell title is labelled "প্রশ্ন
    // 1", with the digit from ExamText.n.
    val fallbackLabel = if (cellTitle.isNotEmpty()) cellTitle
        else "প্রশ্ন ${ExamText.n(item.index + 1)}"
    // CQ shows the part "<part> অংশ"; otherwise the cell title, else the item number.
    val title = if (isCq && item.part != null) "${item.part} অংশ" else fallbackLabel
    // CQ subtitle: the cell title, if any.
    // MCQ subtitle: the skip label for a skipped item, else the wrong-answer meta.
    val subtitle = if (isCq) {
        // An empty cell title becomes null, so a CQ row without a cell title has no subtitle line.
        cellTitle.takeIf { it.isNotEmpty() }
    } else when {
        // Skips are labelled by their outcome. Any other MCQ row shows ExamClean.wrongMeta for the
        // stored card JSON.
        ExamText.isSkip(item.outcome) -> ExamText.outcomeLabel(item.outcome)
        else -> ExamClean.wrongMeta(item.cardJson)
    }
    // The verdict (marks + outcome label) shown at the end of a CQ row.
    val verdict = ExamText.reviewVerdict(item.outcome, isCq, item.part?.let { cq[it] })

    // The lead number: the part for CQ, else the item number.
    val leadNumber = if (isCq) item.part else null

    ExamRow(
        title = title,
        sub = subtitle,
        lead = {
            ExamLeadDot(leadNumber ?: ExamText.n(item.index + 1), true)
        },
        onClick = onClick,
        trailing = if (isCq) {
            {
                // CQ only: the marks, if any, above the outcome label.
                Column(horizontalAlignment = Alignment.End) {
                    // A verdict with no marks shows only the outcome label. That label's colour
                    // follows the verdict's look: emerald, amber, grey or rose.
                    verdict.marks?.let {
                        Text(it, style = ExamType.rowTitle, color = c.textMain,
                            modifier = Modifier.testTag("result-item-${item.index}-marks"))
                    }
                    Text(
                        verdict.label,
                        style = ExamType.label,
                        color = when (verdict.look) {
                            ReviewLook.RIGHT -> c.emeraldInk
                            ReviewLook.PARTIAL -> c.amberInk
                            ReviewLook.SKIPPED -> c.textSub
                            ReviewLook.MISS -> c.roseInk
                        },
                        modifier = Modifier.testTag("result-item-${item.index}-outcome"),
                    )
                }
            }
        } else null,
        tag = "result-item-${item.index}",
    )
}

/** The review rows of [items]; a tap opens that item's review sheet, whose row is highlighted. */
@Composable
private fun bookResultItemsContent(
    isCq: Boolean,
    items: List<ExamResultItem>,
    s: LearningSnapshot,
    config: ProductConfig,
    result: ExamResult,
    cqParts: Map<String, CqPartScore>,
    reviewIndexState: () -> Int,
    setReviewIndex: (Int) -> Unit,
) {
    // Each row needs the item's position in the full result.items, not in the filtered list. The
    // review sheet and prev and next work on result.items.
    for (item in items) {
        // indexOf finds the position by equality in result.items, so a skipped item opens the
        // sheet at its real place among all items.
        val at = result.items.indexOf(item)
        ResultRow(s, config, result.format, item, cqParts, reviewIndexState() == at) { setReviewIndex(at) }
    }
}

/** The skipped items' review rows, at most [SKIP_ROWS] of them. */
@Composable
private fun bookResultSkippedContent(
    items: List<ExamResultItem>,
    s: LearningSnapshot,
    config: ProductConfig,
    result: ExamResult,
    cqParts: Map<String, CqPartScore>,
    reviewIndexState: () -> Int,
    setReviewIndex: (Int) -> Unit,
) {
    // Passes only the first SKIP_ROWS skipped items to the shared row builder. The row's format
    // still comes from result.format.
    bookResultItemsContent(false, items.take(SKIP_ROWS), s, config, result, cqParts, reviewIndexState, setReviewIndex)
}

/**
 * Fullscreen review of one result item. It shows the printed card, an optional book-page link and
 * prev/next buttons that report the new index through onIndex. It also has a report sheet of its
 * own on top. The caller guarantees index is within result.items.
 */
@Composable
private fun ReviewSheet(
    navigator: Navigator,
    repository: LearningRepository,
    snapshot: LearningSnapshot,
    result: ExamResult,
    index: Int,
    onIndex: (Int) -> Unit,
    onClose: () -> Unit,
) {
    val item = result.items[index]
    // Both values are keyed on the item's card JSON, so moving with prev or next rebuilds the
    // shown card and its page link.
    val card = remember(item.cardJson) { BookExam.reviewCard(item.cardJson) }
    val lineRef = remember(item.cardJson) { ExamClean.firstLineRef(item.cardJson) }
    // Fresh key of the card being reported; non-null shows the report sheet.
    val reported = rememberSaveable { mutableStateOf<String?>(null) }
    BlSheet(onClose, "result-review-sheet", false) {
        // The header counts from 1. Index 0 of 12 items reads as 1 of 12, with both numbers from
        // ExamText.n.
        ExamSheetHead("প্রশ্ন %s/%s".format(ExamText.n(index + 1), ExamText.n(result.items.size)), onClose, "result-review-close")
        PrintedCardView(
            json = card,
            onTap = { tap ->
                when (tap) {
                    is PrintedTap.Report -> reported.value = tap.freshKey
                    is PrintedTap.Line -> {
                        // Closing first sets the parent's selection to -1, so the sheet is gone
                        // before the book reader route is pushed.
                        onClose()
                        navigator.push(Route.BookReader(tap.ref))
                    }
                    else -> Unit
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f, fill = false).testTag("result-review-card"),
        )
        Column(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            lineRef?.let {
                // Shown only when the card has a first line reference. Like a tapped line, it
                // closes the sheet before opening the reader.
                ExamCta("বইয়ের পাতায় যাও", onClick = { onClose(); navigator.push(Route.BookReader(it)) }, icon = BlIcons.bookOpen, testTag = "result-review-page")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The bounds keep the index in range: prev is disabled at 0 and next at lastIndex,
                // so onIndex never gets -1 or items.size from these buttons.
                ExamCta("আগেরটা", onClick = { onIndex(index - 1) }, modifier = Modifier.weight(1f), secondary = true, enabled = index > 0, testTag = "result-review-prev")
                ExamCta("পরেরটা", onClick = { onIndex(index + 1) }, modifier = Modifier.weight(1f), secondary = true, enabled = index < result.items.lastIndex, testTag = "result-review-next")
            }
        }
    }
    // Drawn after BlSheet so the report sheet sits above the review. It gets the fresh key of the
    // reported card and clears the key when dismissed.
    reported.value?.let {
        ExamReportSheet(repository, snapshot, it, card, true) { reported.value = null }
    }
}

/**
 * Book readiness page: hero + chapter rows when the book has coverage, a details row,
 * and a details sheet with the past-paper, self-check, key-support and rules lines.
 */
@Composable
fun BookReadinessContent(nav: Navigator, repo: LearningRepository, s: LearningSnapshot) {
    val c = Bl.colors
    val config = configOf(s)
    // The goal for this config and profile. It is passed to the hero, which draws it with the
    // coverage.
    val goal = BookExam.goal(config, s.profile)
    val r = s.derived.readiness
    val b = r.book
    val events = ExamData.events(s)
    val chapters = remember(s.course, s.derived, events) {
        ExamClean.chapterRows(s.course, s.derived, events)
    }
    // Coverage is worked out only when the readiness has book data. Otherwise it is null and the
    // page shows the empty meta line.
    val cov = remember(b, s.course, s.derived) {
        if (b != null) BookExam.coverage(b, s.course, s.derived) else null
    }
    var details by rememberSaveable { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .background(c.canvas)
            .testTag("exam-readiness"),
    ) {
        ExamTopBar(
            "\u0995\u09a4\u099f\u09be \u09a4\u09c8\u09b0\u09bf",
            { nav.pop() },
            listOf("\u09aa\u09b0\u09c0\u0995\u09cd\u09b7\u09be"),
        )
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            PageColumn {
                // The hero and the chapter rows need non-null coverage with a total above 0. A
                // zero total falls to the empty message, the same as having no book data.
                if (cov != null && cov.total > 0) {
                    ExamHero(Modifier.testTag("readiness-hero")) {
                        ReadinessHeroContent(goal, cov, c)
                    }
                    // The chapter rows are listed only inside the covered branch, even when rows
                    // exist without coverage.
                    if (chapters.isNotEmpty()) {
                        Group {
                            ReadinessChaptersContent(chapters)
                        }
                    }
                } else {
                    ExamMeta(
                        "\u099f\u09aa\u09bf\u0995 \u09ac\u09cb\u09b0\u09cd\u09a1\u09c7 \u099f\u09be\u0987\u09aa \u098f\u09b2\u09c7 \u098f\u0996\u09be\u09a8\u09c7 \u09aa\u09cd\u09b0\u09b8\u09cd\u09a4\u09c1\u09a4\u09bf\u09b0 \u09b9\u09bf\u09b8\u09be\u09ac \u09a6\u09c7\u0996\u09be\u09ac\u09c7",
                        Modifier.testTag("readiness-empty"),
                    )
                }
                // The details row is drawn in both branches, so the details sheet can be opened
                // even with no coverage.
                ExamRow(
                    "\u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4",
                    "\u0986\u0997\u09c7\u09b0 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09aa\u09a4\u09cd\u09b0, \u09a8\u09bf\u099c\u09c7 \u09ae\u09bf\u09b2\u09bf\u09df\u09c7 \u09a6\u09c7\u0996\u09be \u0986\u09b0 \u09a8\u09bf\u09df\u09ae",
                    { Text("\u2139", color = Bl.colors.textSub) },
                    onClick = { details = true },
                    showDivider = false,
                    tag = "readiness-details",
                )
            }
        }
    }

    // A saveable flag, so an open details sheet stays open after recreation. Close, the done
    // button and dismissing the sheet all clear it.
    if (details) {
        BlSheet({ details = false }, "readiness-details-sheet") {
            ExamSheetHead(
                "\u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4",
                { details = false },
                "readiness-details-close",
            )
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 18.dp, end = 18.dp, bottom = 22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Shown only while the goal filter is unverified.
                if (!r.goalFilterVerified) {
                    ExamMeta(
                        "\u09a4\u09cb\u09ae\u09be\u09b0 \u09b2\u0995\u09cd\u09b7\u09cd\u09af\u09c7\u09b0 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u0986\u09b2\u09be\u09a6\u09be \u0995\u09b0\u09c7 \u09ac\u09be\u099b\u09be \u098f\u0996\u09a8\u09cb \u09b9\u09df\u09a8\u09bf \u2014 \u09a4\u09be\u0987 \u09b8\u09ac \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09a6\u09c7\u0996\u09be\u09a8\u09cb \u09b9\u099a\u09cd\u099b\u09c7",
                        Modifier.testTag("readiness-goal-filter"),
                    )
                }
                // With no book readiness, the past-paper line is built from PastQuestions.NoData,
                // so it is always drawn.
                ExamMeta(
                    BookExam.pastLine(b?.past ?: PastQuestions.NoData),
                    Modifier.testTag("readiness-past-paper"),
                )
                // The self-checked line and the optional key-support line need book readiness;
                // without it, only the past-paper and rules lines can appear.
                if (b != null) {
                    ExamMeta(
                        BookExam.selfCheckedLine(b) +
                            " \u2014 \u09a8\u09bf\u099c\u09c7\u09b0 \u0996\u09be\u09a4\u09be \u09ae\u09bf\u09b2\u09bf\u09df\u09c7 \u09a6\u09c7\u0996\u09c7 \u09af\u09c7 \u099f\u09be\u0987\u09aa\u0997\u09c1\u09b2\u09cb \u2018\u09aa\u09be\u09b0\u09bf\u2019 \u09b9\u09df\u09c7\u099b\u09c7",
                        Modifier.testTag("readiness-self-checked"),
                    )
                    val keySupport = BookExam.keySupportLine(b)
                    if (keySupport != null) {
                        ExamMeta(keySupport, Modifier.testTag("readiness-key-support"))
                    }
                }
                // rulesRef may be null when the book is absent; rulesLine then decides from config
                // alone, and a null result hides the line.
                val rules = BookExam.rulesLine(config, b?.rulesRef)
                if (rules != null) {
                    ExamMeta(rules, Modifier.testTag("readiness-rules"))
                }
                ExamCta(
                    "\u09a0\u09bf\u0995 \u0986\u099b\u09c7",
                    { details = false },
                    testTag = "readiness-details-done",
                )
            }
        }
    }
}

@Composable
fun BookCalibrationContent(navigator: Navigator, repository: LearningRepository, snapshot: LearningSnapshot) {
    val colors = Bl.colors
    // Today's date is re-read only when the snapshot time changes. It is used for the day labels
    // on the hypercorrection rows.
    val today = remember(snapshot.now) { ExamData.today(repository) }
    val config = configOf(snapshot)
    val report = snapshot.derived.calibration
    val events = ExamData.events(snapshot)
    // Finds the MCQ format in the rules for this config and profile by its code, takes that
    // format's penalty, then its numeric value. This one number is what the advice basis uses.
    val penaltyValue = BookExam.penaltyValue(BookExam.penalty(BookExam.rules(config, snapshot.profile).format(ExamFormat.MCQ.code)))
    // The basis is rebuilt only when the events or the penalty value change.
    val basis = remember(events, penaltyValue) {
        BookExam.adviceBasis(
            events,
            penaltyValue,
        )
    }
    // The advice is computed from the calibration report and basis.penalty, not from the raw
    // penaltyValue above.
    val advice = Calibration.advice(report, basis.penalty)

    Column(Modifier.fillMaxSize().background(colors.canvas).testTag("exam-calibration")) {
        ExamTopBar(
            title = "আত্মবিশ্বাসের হিসাব",
            onBack = { navigator.pop() },
            crumbs = listOf("পরীক্ষা"),
        )
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            PageColumn {
                ExamMeta(
                    "যখন ‘নিশ্চিত’ বা ‘আন্দাজ’ বলো, তখন আসলে কতটা ঠিক হয় তার হিসাব। মডেল টেস্ট, রিভিশন আর টাইপ অনুশীলন থেকে গোনা।",
                    modifier = Modifier.testTag("calibration-intro"),
                )
                ExamHero(modifier = Modifier.testTag("calibration-hero"), content = { CalibrationHeroContent(report, colors) })
                // The count is the sure answers plus the guessed ones. For example, 12 sure and 8
                // guessed read as 20.
                ExamMeta(
                    "${ExamText.n(report.sure.n + report.guess.n)}টি উত্তর থেকে · ঝাঁঝরা করা, যাচাই রাউন্ড, হিন্ট নেওয়া আর নিজে মিলিয়ে দেওয়া উত্তর বাদে",
                    modifier = Modifier.testTag("calibration-from"),
                )

                Column {
                    // The advice row's divider shows only when hypercorrection rows follow it.
                    ExamRow(
                        title = "নেগেটিভ মার্কিংয়ে আন্দাজ করবে?",
                        sub = Calibration.adviceText(advice, basis.penalty),
                        trailing = { ExamSetupPlusMinusAltIcon() },
                        showDivider = report.hypercorrectionsV2.isNotEmpty(),
                        tag = "calibration-advice",
                        subTag = "calibration-advice-text",
                    )
                    if (report.hypercorrectionsV2.isNotEmpty()) {
                        ExamSectionLabel("নিশ্চিত থেকে ভুল হয়েছিল", Modifier.padding(top = 12.dp))
                        // Every divider is shown except the one under the last row, so the list
                        // ends without a trailing line.
                        report.hypercorrectionsV2.forEachIndexed { index, event ->
                            // Answers without a cell id are looked up in the loaded papers' index.
                            val cellId = event.cellId
                                ?: snapshot.papers.firstNotNullOfOrNull { it.index.entry(event.q.freshKey)?.first?.cellId }
                            // With no cell id from the event or from any loaded paper's index,
                            // cell, topic and the click target stay null.
                            val cell = cellId?.let { snapshot.course.cell(it) }
                            val topicId = cell?.topicId
                            // An empty cell title is treated as missing and falls back to the
                            // generic section heading.
                            val title = cellId?.let { BookExam.cellTitle(snapshot.course, config, it) }?.ifEmpty { null }
                                ?: "নিশ্চিত থেকে ভুল হয়েছিল"
                            val topic = topicId?.let { snapshot.course.topic(it) }?.title
                            // The day label and topic title are joined with a separator, and a
                            // missing topic drops out. The row can be clicked only when both
                            // topicId and cellId are known.
                            ExamRow(
                                title = title,
                                sub = listOfNotNull(ExamText.dayLabel(event.day, today), topic).joinToString(" · "),
                                trailing = { CalibrationLeadIconContent(colors) },
                                onClick = if (topicId != null && cellId != null) {
                                    { navigator.push(Route.TopicBoard(topicId, cellId)) }
                                } else {
                                    // A null onClick leaves the row with no click target.
                                    null
                                },
                                showDivider = index < report.hypercorrectionsV2.lastIndex,
                                tag = "calibration-hyper-${event.id}",
                            )
                        }
                    }
                }
            }
        }
    }
}

// Labelled percentage bar; shows a dash when there is no value.
@Composable
internal fun CalibBar(label: String, pct: Int?, desc: String, testId: String) {
    val c = Bl.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testId)
            .clearAndSetSemantics { contentDescription = desc },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = c.textMain, style = ExamType.rowTitle.copy(fontSize = 15.sp), modifier = Modifier.width(72.dp))
        // A null percent draws an empty bar. A value of 45 fills 45 / 100 = 0.45 of it.
        Box(Modifier.weight(1f)) { ExamBar(fraction = (pct ?: 0) / 100f, height = 8.dp) }
        // The doubled percent sign is a literal percent in the format string, so 45 shows as "45%"
        // with the digits from ExamText.n. A null value shows a dash.
        Text(
            if (pct != null) "%s%%".format(ExamText.n(pct)) else "—",
            color = c.textMain,
            style = ExamType.rowTitle,
            modifier = Modifier.width(52.dp).padding(start = 10.dp).testTag("$testId-value"),
        )
    }
}
