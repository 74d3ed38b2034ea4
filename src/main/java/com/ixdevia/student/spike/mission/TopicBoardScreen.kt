/*
 * Renders the board for one topic by loading a snapshot through the learning repository, resolving
 * the topic with BookBoards and picking one of three bodies. A null snapshot shows a loading
 * skeleton, a failed lookup shows an empty state whose action pops back, and otherwise
 * BookBoardBody draws the board. The top bar and help sheet appear in all three states.
 */
package com.ixdevia.student.spike.mission

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.clean.MapTopBar
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.state.EmptyState
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.state.StateAction
import com.ixdevia.student.spike.ui.theme.Bl

@Composable
fun TopicBoardScreen(nav: Navigator, topicId: String, patternId: String? = null) {
    // Saveable, so an open help sheet survives recreation; the top bar's button sets it and the
    // sheet's dismiss clears it.
    var showHelp by rememberSaveable { mutableStateOf(false) }

    val repository = rememberLearningRepository()
    val snapshotState = rememberSnapshot(repository)
    val scrollState = rememberScrollState()

    // A null value here means no snapshot yet, which selects the loading branch below.
    val snap = snapshotState.value
    // Null ref → the topicId is not in the active course: render the missing state.
    val ref = snap?.let { BookBoards.find(it.course, it.derived, it.papers, topicId) }
    // Feeds only the breadcrumb; when null, the single crumb falls back to a fixed label.
    val chapter = snap?.course?.chapterOfTopic(topicId)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Bl.colors.canvas)
            .testTag("board-screen"),
    ) {
        // The title fallbacks follow the same order as the branches below: topic title, then the
        // loading text, then the not-found text.
        MapTopBar(
            title = ref?.topic?.title ?: if (snap == null) "লোড হচ্ছে" else "টপিকটা খুঁজে পাইনি",
            onBack = { nav.pop() },
            crumbs = listOf(chapter?.title ?: "ম্যাপ"),
            trailing = {
                BlIconButton(
                    icon = BlIcons.helpCircle,
                    contentDescription = "অগ্রগতি কীভাবে হিসাব হয়",
                    onClick = { showHelp = true },
                )
            },
        )

        // The snapshot check must come first, because ref is also null while loading and would
        // otherwise show the missing state.
        if (snap == null) {
            LoadingSkeleton(kind = SkeletonKind.Board)
        } else if (ref == null) {
            EmptyState(
                icon = BlIcons.target,
                title = "টপিকটা খুঁজে পাইনি",
                body = "এই টপিকের অধ্যায়টা ফোনে আর নেই, বা নতুন সংস্করণে এর নাম বদলেছে।",
                action = StateAction("ম্যাপে ফিরে যাও", { nav.pop() }, testTag = "board-missing-back"),
            )
        } else {
            // patternId is forwarded unchanged as selectedCellId, null included.
            BookBoardBody(nav, repository, snap, ref, scrollState, selectedCellId = patternId)
        }
    }

    // Placed after the Column, so the sheet is drawn over whichever state is showing.
    if (showHelp) MapHelpSheet(onDismiss = { showHelp = false })
}
