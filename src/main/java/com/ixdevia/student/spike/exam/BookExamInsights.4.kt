package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.engine.ExamResult
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.card.PrintedCardView
import com.ixdevia.student.spike.ui.card.PrintedTap
import com.ixdevia.student.spike.ui.clean.ExamCta
import com.ixdevia.student.spike.ui.clean.ExamSheetHead
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.sheet.BlSheet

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
    // index must lie in 0..items.lastIndex or this throws. The prev/next buttons below never step
    // outside that range.
    val item = result.items[index]
    // Keyed on cardJson, so parsing re-runs only when the shown item changes, not on every
    // recomposition.
    val card = remember(item.cardJson) { BookExam.reviewCard(item.cardJson) }
    val lineRef = remember(item.cardJson) { ExamClean.firstLineRef(item.cardJson) }
    // Fresh key of the card being reported; non-null shows the report sheet.
    val reported = rememberSaveable { mutableStateOf<String?>(null) }
    BlSheet(onClose, "result-review-sheet", false) {
        ExamSheetHead("প্রশ্ন %s/%s".format(ExamText.n(index + 1), ExamText.n(result.items.size)), onClose, "result-review-close")
        PrintedCardView(
            card = card,
            onTap = { tap ->
                when (tap) {
                    is PrintedTap.Report -> reported.value = tap.freshKey
                    is PrintedTap.Line -> {
                        // The sheet closes before the reader route is pushed, the same order as
                        // the page button below.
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
            // Cards without a line reference get no page button.
            lineRef?.let {
                ExamCta("বইয়ের পাতায় যাও", onClick = { onClose(); navigator.push(Route.BookReader(it)) }, filled = true, icon = BlIcons.bookOpen, testTag = "result-review-page")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                ExamCta("আগেরটা", onClick = { onIndex(index - 1) }, modifier = Modifier.weight(1f), filled = true, enabled = index > 0, testTag = "result-review-prev")
                // With 5 items, "next" is disabled at index 4 and "prev" at index 0, so onIndex
                // never gets -1 or 5.
                ExamCta("পরেরটা", onClick = { onIndex(index + 1) }, modifier = Modifier.weight(1f), filled = true, enabled = index < result.items.lastIndex, testTag = "result-review-next")
            }
        }
    }
    // Dismissing clears the key and hides the sheet. The key is saveable, so an open report
    // survives recreation.
    reported.value?.let {
        ExamReportSheet(repository, snapshot, it, card, true) { reported.value = null }
    }
}
