package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.clean.ExamCta
import com.ixdevia.student.spike.ui.clean.ExamLink
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.icons.BlIcons

// Page-navigation footer for the question bank: the shown range plus previous/next controls.
@Composable
private fun PageEnd(page: BankPage, onPage: (Int) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 4.dp, end = 16.dp)
            .testTag("bank-pager"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        ExamMeta(
            BankCopy.pageRange(page.from, page.to, page.result.total),
            Modifier.fillMaxWidth().testTag("bank-page-range"),
            align = TextAlign.Center,
        )
        // SpaceBetween pushes prev to the left edge and next to the right edge.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Prev and next ask onPage for the adjacent page number; the hasPrevious and hasNext
            // flags decide whether each control exists.
            if (page.hasPrevious) {
                ExamLink(
                    BankCopy.pagePrevious(50),
                    { onPage(page.number - 1) },
                    modifier = Modifier.align(Alignment.CenterVertically),
                    leadingIcon = BlIcons.chevronLeft,
                    testTag = "bank-page-prev",
                )
            } else {
                // Keeps the next button on the right under SpaceBetween.
                Spacer(Modifier.width(1.dp))
            }
            if (page.hasNext) {
                ExamCta(
                    BankCopy.pageNext(page.nextCount),
                    { onPage(page.number + 1) },
                    modifier = Modifier.align(Alignment.CenterVertically).heightIn(min = 44.dp),
                    primary = true,
                    fullWidth = true,
                    trailingIcon = BlIcons.chevronRight,
                    testTag = "bank-page-next",
                )
            }
        }
    }
}

/** Mock-test actions below the list: a start button when there are matching MCQs, or a note
 *  explaining why no mock test is available. When authed and mockTotal is null, nothing is shown. */
@Composable
private fun EndActions(mockTotal: Int?, authed: Boolean, onStartMock: () -> Unit) {
    val shownMessage: Pair<String, String>? = when {
        // Checked before the zero count, so a signed-out user gets this note whatever mockTotal
        // holds.
        !authed -> "মডেল টেস্ট হয় শুধু ফিল্টার দিয়ে — খোঁজার লেখা মুছলে পাবে" to "bank-mock-text-off"
        mockTotal == 0 -> "এই ফিল্টারে মডেল টেস্ট হবে না — অ্যাপ নিজে মেলাতে পারে এমন MCQ নেই" to "bank-mock-none"
        else -> null
    }
    // The button shows only for a signed-in user with a positive count. Otherwise at most one note
    // shows, so the button and a note never appear together.
    val shemIsShown = authed && mockTotal != null && mockTotal > 0
    // Returning here avoids an empty, padded "bank-actions" column when authed and mockTotal is
    // null.
    if (!shemIsShown && shownMessage == null) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp)
            .testTag("bank-actions"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (shemIsShown) {
            ExamCta(
                "এগুলো দিয়ে মডেল টেস্ট দাও",
                onStartMock,
                primary = true,
                testTag = "bank-mock",
            )
        }
        // Each note carries its own test tag, so tests can tell the signed-out case from the
        // zero-count case.
        shownMessage?.let { (msg, tag) ->
            ExamMeta(msg, Modifier.fillMaxWidth().testTag(tag), align = TextAlign.Center)
        }
    }
}
