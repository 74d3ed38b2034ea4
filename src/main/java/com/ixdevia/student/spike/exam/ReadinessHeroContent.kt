/*
 * Builds the readiness hero from a goal and a Coverage. It shows an eyebrow with the goal label, a
 * large percentage figure with a caption, and a bar of the closed and touched shares. Two lines of
 * body text follow. BookExam.readinessLine is computed once, and the same text goes to both the
 * bar and the first text line.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.learn.config.Goal
import com.ixdevia.student.spike.ui.clean.ExamBar
import com.ixdevia.student.spike.ui.clean.ExamEyebrow
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.clean.ExamType
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.BlColors

/** Hero sub-row: the goal eyebrow, the readiness figure, the closed/touched
 *  bar, the readiness line and the boundary note. */
@Composable
internal fun ColumnScope.ReadinessHeroContent(goal: Goal, coverage: Coverage, colors: BlColors) {
    ExamEyebrow(text = goal.label, icon = BlIcons.target)
    // Merging descendants lets accessibility services read the figure and its caption as one item.
    // The empty block adds no other semantics.
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.Bottom,
    ) {
        // The doubled percent in the format string escapes to a literal sign, so a readyPercent of
        // 42 shows as ExamText.n's text for 42 followed by %.
        Text(
            text = "%s%%".format(ExamText.n(ExamClean.readyPercent(coverage))),
            color = colors.textMain,
            style = ExamType.big,
            modifier = Modifier.testTag("readiness-figure"),
        )
        // With bottom alignment and 6 dp of bottom padding, this smaller caption sits slightly
        // above the big figure's bottom edge.
        Text(
            text = "টাইপ পারি",
            color = colors.textSub,
            style = ExamType.rowTitle.copy(fontWeight = FontWeight.Medium),
            modifier = Modifier.padding(start = 6.dp, bottom = 6.dp),
        )
    }
    val line = BookExam.readinessLine(coverage)
    // The bar gets both the closed and the touched share of the coverage, plus the same line text
    // shown beneath it.
    ExamBar(
        fraction = coverage.closedShare(),
        touchedFrac = coverage.touchedShare(),
        line = line,
    )
    // The readiness line and the boundary note are plain body text.
    Column {
        ExamMeta(
            text = line,
            color = colors.textMain,
            modifier = Modifier.testTag("readiness-ring-line"),
        )
        // No colour is passed here, so ExamMeta's default applies, unlike the readiness line
        // above, which is set to textMain.
        ExamMeta(
            text = "শুধু ‘পারি’ টাইপ গোনা হয় — পড়া আর মডেল টেস্টের নম্বর এই সংখ্যায় নেই।",
            modifier = Modifier.testTag("readiness-note"),
        )
    }
}
