package com.ixdevia.student.spike.resources

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.CleanIcon
import com.ixdevia.student.spike.ui.clean.CleanIconKind
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.clean.GreyLine

/**
 * Body of the topic list sheet: a note when there is nothing, then the placement groups of a single
 * topic or one group per topic, and last a download-all row when anything can be downloaded.
 */
internal class TopicListBody(
    private val all: List<ResView>,
    private val topics: List<String>,
    private val scope: ResScope,
    private val onOpen: (ResView) -> Unit,
    private val onDownloadAll: (List<ResView>) -> Unit,
) {
    @Composable
    fun ColumnScope.ResBody() {
        if (all.isEmpty()) GreyLine("এই টপিকে এখনো ভিডিও বা অ্যানিমেশন নেই", testTag = "res-list-empty")

        if (topics.size == 1) {
            // The three lists are destructured by position, so these names follow the order that
            // groups returns them in.
            val (whileLearning, wholeTopic, topicEnd) = ResourcePlacement.groups(scope.views, topics.first())
            // Only this first group draws a trailing rule.
            ListGroup(scope, "\u09ac\u0987\u09df\u09c7\u09b0 \u09b2\u09be\u0987\u09a8\u09c7", whileLearning, onOpen, time = true)
            ListGroup(scope, "\u09aa\u09c1\u09b0\u09cb \u099f\u09aa\u09bf\u0995 \u09a8\u09bf\u09df\u09c7", wholeTopic, onOpen)
            ListGroup(scope, "টপিক শেষে", topicEnd, onOpen)
        } else {
            // Several topics: one group per topic, titled by the topic's name where one is known.
            for ((topicId, views) in ResourcePlacement.chapter(scope.views, topics)) {
                // When no title is known, the raw topic id is shown as the heading.
                ListGroup(scope, topicTitle(scope, topicId) ?: topicId, views, onOpen, time = true)
            }
        }

        // Download-all row: the summed size of the file picked for each downloadable view (0 bytes
        // where none is picked).
        val downloadable = downloadable(scope, all)
        // The row appears only when something is downloadable. onDownloadAll receives the same
        // list whose sizes are summed here.
        if (downloadable.isNotEmpty()) {
            // A view with no picked file counts as 0 bytes. For example, files of 3,400,000 and
            // 12,600,000 bytes plus one unpicked view sum to 16,000,000, shown as 16 MB.
            val bytes = downloadable.sumOf { pickFile(scope, it)?.bytes ?: 0L }
            CleanRow(
                title = ResourceCopy.resListFootDl(ResourceText.mb(bytes)),
                null,
                leading = { CleanIcon(CleanIconKind.Out) },
                onClick = { onDownloadAll(downloadable) },
                noDivider = true, testTag = "res-list-dl-all",
            )
        }
    }
}
