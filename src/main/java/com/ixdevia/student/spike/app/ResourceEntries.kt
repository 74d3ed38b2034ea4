/*
 * Compose entry that looks up the chapter for chapterKey in the repository snapshot and hands its
 * title and topic ids to ResourceLibraryScreen.
 */
package com.ixdevia.student.spike.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.resources.ResourceLibraryScreen

@Composable
fun ResourceLibraryEntry(nav: Navigator, chapterKey: String) {
    val context = LocalContext.current
    // Keyed on context, so the flow is fetched once per context rather than on every
    // recomposition.
    val snapshotFlow = remember(context) { LearningGraph.repository(context).snapshot }
    val snapshot by snapshotFlow.collectAsState()
    // Until a snapshot arrives or when no chapter matches, title is null and the topic list is
    // empty.
    val chapter = snapshot?.course?.chapter(chapterKey)
    ResourceLibraryScreen(
        nav = nav,
        chapterKey = chapterKey,
        title = chapter?.title,
        courseTopics = chapter?.topics?.map { it.topicId }.orEmpty(),
    )
}
