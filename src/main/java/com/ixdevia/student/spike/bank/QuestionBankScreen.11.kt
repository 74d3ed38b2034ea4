package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.clean.ExamType
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * Count text, dot, sort label, optional scope text, and the pending pill +
 * Details control, laid out as one row when everything fits the available
 * width and as two lines otherwise.
 *
 * Widths are measured with [rememberTextMeasurer]. In the one-row layout the
 * scope shows the longest leading run of its clauses that still fits.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
@Suppress("LongParameterList")
private fun CountLine(
    count: Int,
    sortLabel: String,
    scope: ScopeLine?,
    pendingPill: Boolean,
    onDetails: () -> Unit,
) {
    val measurer = rememberTextMeasurer()
    val countText = BankCopy.resultCount(count)
    // The clause list depends on pendingPill. A null scope gives an empty list, so no inline scope
    // appears.
    val clauses = scope?.inline(pendingPill) ?: emptyList()
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
    ) {
        val availablePx = constraints.maxWidth
        val density = LocalDensity.current
        val gapPx = with(density) { 4.dp.roundToPx() }

        val smallStyle = Bl.type.small

        // Width in pixels of [text] laid out on a single line.
        fun w(textMeasurer: TextMeasurer, text: String, style: TextStyle): Int =
            textMeasurer.measure(text, style, softWrap = false, maxLines = 1).size.width

        // Width of the row without any scope text.
        val usedPx = remember(
            countText, sortLabel, pendingPill, scope != null, availablePx, measurer, density, smallStyle,
        ) {
            fun px(points: Int): Int = with(density) { points.dp.roundToPx() }

            // The pill takes its text width plus a fixed 22dp.
            val pillPx = if (pendingPill) {
                px(22) + w(measurer, "যাচাই বাকি", smallStyle)
            } else {
                0
            }
            // The Details control is counted only when there is a scope. It follows the pill after
            // a " · ", or sits 8dp after the row when there is no pill, plus another 4dp.
            val detailsPx = if (scope == null) {
                0
            } else {
                (if (pendingPill) w(measurer, " · ", ExamType.meta) else px(8)) + px(4) +
                    w(measurer, "বিস্তারিত", LINK_STYLE)
            }
            // These terms must match the texts and styles drawn in the Row below, or the fit test
            // will disagree with the real layout.
            w(measurer, countText, ExamType.label) +
                w(measurer, " · ", ExamType.meta) +
                w(measurer, sortLabel, ExamType.meta) + pillPx + detailsPx
        }

        // The 4dp gap is reserved on top of the measured width, and an exact fit still counts as
        // one row.
        if (usedPx + gapPx <= availablePx) {
            // Everything but the scope fits on one line; show as many leading
            // scope clauses as still fit in the remaining space, or none.
            val freePx = availablePx - usedPx - gapPx
            // Tries the longest prefix of clauses first, then shorter ones, and keeps the first
            // that fits. With clauses A, B, C it tries "A · B · C", then "A · B", then "A". The
            // leading " · " is measured because a Separator is drawn before the scope. An empty
            // list or an unfitting first clause gives null, so no scope is shown.
            val inlineScope = remember(clauses, freePx, measurer) {
                (clauses.size downTo 1).asSequence()
                    .map { taken -> clauses.take(taken).joinToString(" · ") }
                    .firstOrNull { candidate -> w(measurer, " · $candidate", ExamType.meta) <= freePx }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CountText(countText)
                Separator()
                Text(
                    text = sortLabel,
                    modifier = Modifier.testTag("bank-sort-label"),
                    color = Bl.colors.textSub,
                    softWrap = false,
                    maxLines = 1,
                    style = ExamType.meta,
                )
                if (inlineScope != null) {
                    Separator()
                    Text(
                        text = inlineScope,
                        modifier = Modifier.testTag("bank-scope"),
                        color = Bl.colors.textSub,
                        softWrap = false,
                        maxLines = 1,
                        style = ExamType.meta,
                    )
                }
                // The weighted spacer pushes the pill and Details to the trailing edge.
                Spacer(Modifier.weight(1f))
                PillAndDetails(pendingPill, scope != null, onDetails)
            }
        } else {
            // The single row does not fit: counts and sort label on line 1,
            // the pending pill + Details on a second line.
            Column(modifier = Modifier.fillMaxWidth()) {
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp),
                    verticalArrangement = Arrangement.Center,
                ) {
                    CountText(countText)
                    Separator()
                    Text(
                        text = sortLabel,
                        modifier = Modifier.testTag("bank-sort-label"),
                        color = Bl.colors.textSub,
                        softWrap = false,
                        maxLines = 1,
                        style = ExamType.meta,
                    )
                }
                // The second line is added only when it has something to show.
                if (pendingPill || scope != null) {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        PillAndDetails(pendingPill, scope != null, onDetails)
                    }
                }
            }
        }
    }
}
