package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.PendingCheckPill
import com.ixdevia.student.spike.ui.clean.ExamLink
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.clean.ExamType
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * Count label is exposed as a heading for accessibility and kept to one unwrapped line.
 */
@Composable
private fun CountText(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier
            .semantics { heading() }
            .testTag("bank-count"),
        style = ExamType.label,
        color = Bl.colors.textSub,
        softWrap = false,
        maxLines = 1
    )
}

/**
 * Optional pending-check pill followed by an optional details link; a separator sits
 * between them only when both are shown.
 */
@Composable
private fun PillAndDetails(
    scope: RowScope,
    showPending: Boolean,
    showDetails: Boolean,
    onDetails: () -> Unit,
    leadingGap: Boolean = true
) {
    if (showPending) {
        PendingCheckPill(
            with(scope) {
                Modifier.align(Alignment.CenterVertically)
            }
                .padding(
                    start = if (leadingGap) 8.dp else 0.dp
                )
        )
    }
    if (showDetails) {
        if (showPending) {
            Separator(with(scope) {
                Modifier.align(
                    Alignment.CenterVertically
                )
            })
        }
        // Only the first shown item gets the leading gap: the link takes it only when no pill
        // precedes it.
        ExamLink(
            "বিস্তারিত", onDetails, with(
                scope
            ) {
                Modifier.align(Alignment.CenterVertically)
            }.padding(start = if (!showPending && leadingGap) 8.dp else 0.dp), testTag = "bank-scope-details"
        )
    }
}

/**
 * The dot is visual only; its semantics are cleared so screen readers skip it.
 */
@Composable
private fun Separator(modifier: Modifier = Modifier) = Text(
    " · ",
    modifier = modifier.clearAndSetSemantics { },
    style = ExamType.meta,
    color = Bl.colors.textSub,
    maxLines = 1
)

@Composable
private fun PageTop(page: BankPage, onPage: (Int) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Keyed on page and onPage so the click handler always steps back from the current page
        // number.
        ExamLink(
            BankCopy.pagePrevious(50), remember(page, onPage) { { onPage(page.number - 1) } },
            icon = BlIcons.chevronLeft,
            testTag = "bank-page-prev-top"
        )
        // The weighted spacer pushes the range text to the row's end.
        Spacer(Modifier.weight(1f))
        ExamMeta(
            BankCopy.pageRange(page.from, page.to, page.result.total),
            modifier = Modifier
                .padding(start = 8.dp)
                .testTag("bank-page-range-top")
        )
    }
}
