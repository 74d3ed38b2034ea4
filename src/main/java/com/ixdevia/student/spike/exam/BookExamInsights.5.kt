/*
 * Builds the Compose pieces of the book exam readiness screen: a hero card with a coverage ring,
 * status pill and bar, one summary row for chapter coverage, and a per-chapter card. All of them
 * share the indigo accent declared below. Hero and chapter stat pick their wording through
 * GoalStrings after ScriptTools.hasBengali checks the goal or chapter names for Bengali script.
 * The chapter stat and the chapter card read retained/total through rowCoverage and its zero-total
 * guard.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.learn.config.Goal
import com.ixdevia.student.spike.learn.engine.PastQuestions
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.clean.ExamCta
import com.ixdevia.student.spike.ui.clean.ExamHero
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.clean.ExamRow
import com.ixdevia.student.spike.ui.clean.ExamSheetHead
import com.ixdevia.student.spike.ui.clean.ExamTopBar
import com.ixdevia.student.spike.ui.sheet.BlSheet
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors
import kotlin.math.roundToInt

/**
 * Single accent for the hero ring, pill, percent text and bar, and for the chapter stat ring, so
 * all readiness visuals keep one colour.
 */
internal val BookExamIndigo = Color(0xFF6575E8)

/**
 * Hero band: ring + progress bar on the left, scoring / note / readiness on the right.
 */
@Composable
fun BookReadinessHero(
    goal: Goal,
    coverage: Coverage,
    colors: BlColors,
    modifier: Modifier = Modifier,
) {
    // Raw answered/total text, e.g. 12 of 40 gives "12/40", handed to GoalStrings.bookReadyIn as
    // countNumber.
    val count = "${coverage.answered}/${coverage.total}"
    // Name and domain are joined with a space so one script check covers both; the resulting flag
    // picks the language of both GoalStrings lines.
    val langBn = ScriptTools.hasBengali("${goal.name} ${goal.domain}")
    ExamCard(
        modifier = modifier.fillMaxWidth(),
        surface = colors.surfaceStrong,
        padding = 0.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // The ring and its centre number both come from coverage.percent; the centre text
                // carries the readiness-coverage test tag.
                RingProgress(
                    percent = coverage.percent,
                    color = BookExamIndigo,
                    size = 56.dp,
                    thickness = 7.dp,
                    center = {
                        BlText(
                            "${coverage.percent}",
                            Modifier.testTag("readiness-coverage"),
                            token = BlTokens.T.PanelTitle,
                            color = colors.ink,
                        )
                    },
                )
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    ExamPill(READINESS_TERMS.heroStatus, BookExamIndigo, bordered = true)
                    BlText(
                        GoalStrings.campaignNote(langBn),
                        color = colors.inkMuted,
                    )
                }
            }
            // The right column repeats the same percent with a % sign, above the answered/total
            // readiness line.
            Column(horizontalAlignment = Alignment.End) {
                BlText("${coverage.percent}%", color = BookExamIndigo)
                BlText(
                    GoalStrings.bookReadyIn(countNumber = count, langBn = langBn),
                    modifier = Modifier.testTag("book-readiness-line"),
                    token = BlTokens.T.CardTitle,
                    color = colors.ink,
                )
            }
        }
        // Track of the bar: full width, 9dp high, indigo at 20% alpha, clipped to a capsule so the
        // inner fill inherits the rounded ends.
        Box(
            Modifier
                .fillMaxWidth()
                .height(9.dp)
                .padding(top = if (coverage.percent > 0) 0.dp else 0.dp)
                .clip(CircleShape)
                .background(BookExamIndigo.copy(alpha = 0.20f)),
        ) {
            // Fill width is percent/100, so 35 percent fills 0.35 of the track.
            Box(
                Modifier
                    .fillMaxWidth(fraction = coverage.percent / 100f)
                    .height(9.dp)
                    .background(BookExamIndigo),
            )
        }
    }
}

/** small ring + line for the Overview contract-card chapter row */
@Composable
fun BookChapterStat(chapters: List<ChapterReady>, colors: BlColors, modifier: Modifier = Modifier) {
    // An empty chapter list draws nothing at all.
    if (chapters.isEmpty()) return
    // Chapters whose total is zero are dropped, so they neither lower the mean nor count towards
    // the chapter number shown.
    val counted = chapters.filter { it.total > 0 }
    // Mean of each chapter's retained ratio times 100, rounded; e.g. chapters at 3/4 and 1/2 give
    // (75 + 50) / 2 = 62.5, which roundToInt makes 63. If no chapter has a total, the result is 0.
    val percent = if (counted.isEmpty()) 0 else (counted.sumOf { rowCoverage(it) * 100 }.toDouble() / counted.size).roundToInt()
    // Script detection runs over all chapter names, including those excluded from the average.
    val lang = ScriptTools.hasBengali(chapters.map { it.name })
    val outcome = GoalStrings.chapterCoverage(counted.size, percent, lang)
    // A null onClick keeps this summary row non-interactive.
    ListRow(
        modifier = modifier.testTag("chapter-stat"),
        onClick = null,
        leading = { ConfidenceRing(confidence = percent, color = BookExamIndigo) },
        title = outcome.title,
        meta = outcome.meta,
        tone = RowTone.Default,
    )
}

// One chapter row: name, status pill and retained count; no ring here.
@Composable
private fun BookChapterRow(row: ChapterReady, colors: BlColors) {
    // Risk count is the size of atRisk and needsRetrieval combined.
    val atRisk = (row.atRisk + row.needsRetrieval).size
    // Labels are checked in order: any risk wins, then three or more unseen, else the retained
    // count; e.g. no risk and 2 unseen shows "N retained".
    val pillText = when {
        atRisk > 0 -> "$atRisk risk"
        row.unseen >= 3 -> "${row.unseen} new"
        else -> "${row.retained} retained"
    }
    // The tone follows the same order as the pill text, so the colour always matches the label
    // chosen.
    val tone =
        if (atRisk > 0) MasteryColors.forance else if (row.unseen >= 3) MasteryColors.stale else MasteryColors.quality
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surfaceStrong)
            .padding(11.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BlText(row.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Only the risk pill gets a border, which sets it apart from the new and retained
            // states.
            ExamPill(
                text = pillText,
                color = tone,
                bordered = atRisk > 0,
            )
        }
        // This line shows retained/total whatever the pill says.
        BlText(
            "${row.retained}/${row.total} retained",
            token = BlTokens.T.FieldLabel,
            color = colors.inkMuted,
        )
    }
}

/**
 * Returns 0.0 for a zero or negative total, avoiding division by zero; otherwise the ratio is
 * clamped, so 5 retained of 4 counts as 1.0.
 */
private fun rowCoverage(row: ChapterReady): Double {
    if (row.total <= 0) return 0.0
    return (row.retained.toDouble() / row.total).coerceIn(0.0, 1.0)
}
