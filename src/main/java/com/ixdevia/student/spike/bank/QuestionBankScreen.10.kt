package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.card.PrintedCardView
import com.ixdevia.student.spike.ui.card.PrintedListView
import com.ixdevia.student.spike.ui.card.PrintedTap
import com.ixdevia.student.spike.ui.clean.ExamLink
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

// Shows either the count line with the paged list or a single focused card.
@Composable
private fun ResultArea(
    doc: BankListDoc.Doc,
    page: BankPage,
    line: ScopeLine,
    label: String,
    showCount: Boolean,
    goal: String?,
    card: String?,
    onCardClick: () -> Unit,
    onFocusBack: () -> Unit,
    onTap: (PrintedTap) -> Unit,
    onCountTap: () -> Unit,
    onPage: (Int) -> Unit,
    pageNo: Int?,
    showActions: Boolean,
    endAction: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // This note sits above both branches, so it stays visible in the focused-card view too.
        if (goal != null) {
            ExamMeta(
                BankCopy.goalFallback(goal),
                Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp)
                    .testTag("bank-goal-fallback"),
                color = Bl.colors.amberInk,
            )
        }
        // A non-null card replaces the whole list branch, so the count line, pagers and end
        // actions are hidden while one card is focused.
        if (card != null) {
            // Single-card view.
            ExamLink("সব প্রশ্নে ফিরে যাও", onFocusBack,
                Modifier.padding(horizontal = 14.dp), icon = BlIcons.arrowLeft,
                testTag = "bank-focus-back")
            PrintedCardView(card, onTap, Modifier.fillMaxWidth().testTag("bank-focus"),
                onLongPress = { onCardClick() })
        } else {
            CountLine(page.result.total, label, line, showCount, onCountTap)
            if (page.hasPrevious) PageTop(page, onPage)
            // The list draws from doc.json while the count above reads page.result.total.
            PrintedListView(doc.json, onTap, Modifier.fillMaxWidth().testTag("bank-list"), false)
            // The bottom pager shows whenever paging is possible in either direction, while the
            // top pager appears only once a previous page exists.
            if (page.hasPrevious || page.hasNext) PageEnd(page, onPage)
            EndActions(pageNo, showActions, endAction)
        }
    }
}
