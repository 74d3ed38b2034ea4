package com.ixdevia.student.spike.bank

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.ui.report.ReportKind
import com.ixdevia.student.spike.ui.theme.Bl

/** The report kinds offered in the question bank. */
val BANK_REPORT_KINDS: List<ReportKind> = listOf(
    ReportKind.Text,
    ReportKind.Answer,
    ReportKind.Source,
    ReportKind.Link,
    ReportKind.Rights,
    ReportKind.Other,
)

/** The two quick-filter rows: a paper picker (when more than one paper is loaded) and a chapter
 *  chip row (when there are chapters to pick from). */
@Composable
private fun QuickRows(
    papers: List<LoadedPaper>,
    paperId: String,
    chapters: List<BankQuick.Chip>,
    filters: BankFilters,
    onPaper: (String) -> Unit,
    onChapter: (String?) -> Unit,
) {
    // With a single paper there is nothing to pick, so the paper row is left out.
    if (papers.size > 1) {
        ScrollingChips(tag = "bank-papers", description = "পত্র বেছে নাও") {
            for (paper in papers) {
                // Tapping the paper that is already selected never calls onPaper.
                QuickChip(
                    label = BankPapers.label(paper),
                    selected = paper.paper.paperId == paperId,
                    onClick = { if (paper.paper.paperId != paperId) onPaper(paper.paper.paperId) },
                    testTagName = "bank-paper-${paper.paper.paperId}",
                )
            }
        }
    }
    // Without chapters, the chapter row is left out entirely.
    if (chapters.isNotEmpty()) {
        ScrollingChips(tag = "bank-chapters", description = "অধ্যায় বেছে নাও") {
            for (chip in chapters) {
                // A tap on the "all chapters" chip passes a null id to onChapter.
                QuickChip(
                    label = chip.label,
                    selected = BankQuick.chapterOn(filters, chip.id),
                    onClick = { onChapter(chip.id) },
                    // The id-less "all chapters" chip gets a stable tag of its own.
                    testTagName = "bank-chapter-${chip.id ?: "all"}",
                    description = if (chip.id == null) "সব অধ্যায়" else null,
                )
            }
        }
    }
}

/**
 * A single horizontally scrolling chip row with faded edges. The row is pinned at the viewport
 * width before the scroll, so the scroll layout measures the viewport rather than its own
 * larger content.
 */
@Composable
private fun ScrollingChips(
    tag: String,
    description: String,
    content: @Composable RowScope.() -> Unit,
) {
    // Each row keeps its own scroll position across recompositions.
    val scroll = rememberScrollState()
    // The colour is read here during composition and passed in, because the draw lambda runs
    // outside composition.
    val canvas = Bl.colors.canvas
    // Modifier order is measurement order: the fill-width size, then the edge fade, then the
    // scroll. The gradient then draws over the viewport-sized box, above the scrolled content.
    val modifier = Modifier
        .fillMaxWidth()
        .edgeFade(scroll, canvas)
        .horizontalScroll(scroll)
        .selectableGroup()
        .testTag(tag)
        .semantics { contentDescription = description }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * Paints a canvas-coloured fade over each edge the row can still scroll towards.
 */
private fun Modifier.edgeFade(state: ScrollState, canvas: Color): Modifier =
    drawWithContent {
        // Chips are drawn first so that both fades paint on top of them.
        drawContent()
        // The fade is 32dp wide, but never more than a quarter of the row.
        val pad = 32.dp.toPx().coerceAtMost(size.width / 4f)
        // The right fade shows only while more chips lie past the right edge. With a 100px row at
        // 2x density, 32dp is 64px, so it is capped at 25px.
        if (state.canScrollForward) {
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(canvas.copy(alpha = 0f), canvas),
                    startX = size.width - pad,
                    endX = size.width,
                ),
                topLeft = Offset(size.width - pad, 0f),
                size = Size(pad, size.height),
            )
        }
        // The left fade appears only once the row has been scrolled away from its start.
        if (state.canScrollBackward) {
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(canvas, canvas.copy(alpha = 0f)),
                    startX = 0f,
                    endX = pad,
                ),
                topLeft = Offset.Zero,
                size = Size(pad, size.height),
            )
        }
    }
