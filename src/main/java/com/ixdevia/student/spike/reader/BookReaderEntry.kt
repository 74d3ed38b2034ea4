/*
 * Shows the book reader for the given navigation arguments once the learning repository's snapshot
 * is available. The snapshot is collected as Compose state, and the code branches on it. While it
 * is null, a top bar and a list skeleton appear. When it has no papers or its mode is not BOOK, a
 * top bar and an empty state appear. Otherwise the navigator, repository, snapshot and all
 * arguments go to BookReaderScreen.
 */
package com.ixdevia.student.spike.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.ask.VideoAsk
import com.ixdevia.student.spike.learn.course.ContentMode
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.ui.FrostedTopBar
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.state.EmptyState
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.theme.Bl

/** Entry composable for [BookReaderScreen]. Resolves the learning repository
 * and shows a loading skeleton or an empty state until book content exists. */
@Composable
fun BookReaderEntry(
    navigator: Navigator,
    lineRef: String?,
    bookId: String?,
    editionId: String?,
    video: VideoAsk? = null,
    topicId: String? = null,
) {
    val context = LocalContext.current
    // Keyed on context, so the repository lookup runs again only when the context changes, not on
    // every recomposition.
    val repository = remember(context) { LearningGraph.repository(context) }
    val snapshot by repository.snapshot.collectAsState()

    Box(
        Modifier
            .fillMaxSize()
            .background(Bl.colors.card)
            .testTag("book-reader"),
    ) {
        // Remembered per navigator, so both placeholder top bars get the same lambda across
        // recompositions.
        val close: () -> Unit = remember(navigator) { { navigator.pop() } }
        // Copying the delegated state into a local lets the later branches smart-cast it to
        // non-null.
        val snap = snapshot
        when {
            snap == null -> Column(Modifier.fillMaxSize()) {
                FrostedTopBar(title = "বই", onBack = close)
                LoadingSkeleton(kind = SkeletonKind.List)
            }
            // A snapshot in any other mode lands here even when it has papers.
            snap.papers.isEmpty() || snap.mode != ContentMode.BOOK -> Column(
                Modifier
                    .fillMaxSize()
                    .testTag("book-reader-empty"),
            ) {
                FrostedTopBar(title = "বই", onBack = close)
                EmptyState(
                    icon = BlIcons.bookOpen,
                    title = "এখনো কোনো অধ্যায় নেই",
                    body = "নতুন অধ্যায় যোগ হলে এখানে দেখাবে।",
                )
            }
            else -> BookReaderScreen(
                nav = navigator,
                repo = repository,
                snap = snap,
                lineRef = lineRef,
                bookId = bookId,
                editionId = editionId,
                video = video,
                askTopicId = topicId,
            )
        }
    }
}
