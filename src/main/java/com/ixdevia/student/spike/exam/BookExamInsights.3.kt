package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.engine.ExamResultItem
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.clean.ExamLeadDot
import com.ixdevia.student.spike.ui.clean.ExamRow
import com.ixdevia.student.spike.ui.clean.ExamType
import com.ixdevia.student.spike.ui.theme.Bl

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
    val fallbackLabel = if (cellTitle.isNotEmpty()) cellTitle
        else "প্রশ্ন ${ExamText.n(item.index + 1)}"
    // CQ shows the part "<part> অংশ"; otherwise the cell title, else the item number.
    val title = if (isCq && item.part != null) "${item.part} অংশ" else fallbackLabel
    // CQ subtitle: the cell title, if any.
    // MCQ subtitle: the skip label for a skipped item, else the wrong-answer meta.
    val subtitle = if (isCq) {
        // An empty cell title yields null, so no blank subtitle is shown.
        cellTitle.takeIf { it.isNotEmpty() }
    } else when {
        ExamText.isSkip(item.outcome) -> ExamText.outcomeLabel(item.outcome)
        else -> ExamClean.wrongMeta(item.cardJson)
    }
    // The verdict (marks + outcome label) shown at the end of a CQ row.
    val verdict = ExamText.reviewVerdict(item.outcome, isCq, item.part?.let { cq[it] })

    // The lead number: the part for CQ, else the item number.
    val leadNumber = if (isCq) item.part else null

    // The row, marks and outcome tags all share item.index, so tests can reach a row's parts by
    // its index.
    ExamRow(
        title = title,
        subtitle = subtitle,
        leading = {
            ExamLeadDot(leadNumber ?: ExamText.n(item.index + 1), true)
        },
        onClick = onClick,
        highlighted = highlighted,
        trailing = if (isCq) {
            {
                // CQ only: the marks, if any, above the outcome label.
                Column(horizontalAlignment = Alignment.End) {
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
        testTag = "result-item-${item.index}",
    )
}
