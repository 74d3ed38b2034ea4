package com.ixdevia.student.spike.map

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.mission.BookBoards
import com.ixdevia.student.spike.mission.MapHelpSheet
import com.ixdevia.student.spike.mission.MapReading
import com.ixdevia.student.spike.mission.rememberLearningRepository
import com.ixdevia.student.spike.mission.rememberSnapshot
import com.ixdevia.student.spike.resources.ChapterTopics
import com.ixdevia.student.spike.resources.ResourceCopy
import com.ixdevia.student.spike.resources.ResourcePlacement
import com.ixdevia.student.spike.resources.ResourceText
import com.ixdevia.student.spike.resources.rememberResScope
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.ContentWidth
import com.ixdevia.student.spike.ui.clean.MapDotLook
import com.ixdevia.student.spike.ui.clean.MapDot
import com.ixdevia.student.spike.ui.clean.MapLabel
import com.ixdevia.student.spike.ui.clean.MapProgress
import com.ixdevia.student.spike.ui.clean.MapRow
import com.ixdevia.student.spike.ui.clean.MapTopBar
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.state.EmptyState
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.state.StateAction
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The chapter board: its topics, a quick check for the current topic and the
 * chapter's resources.
 */
@Composable
fun ChapterScreen(nav: Navigator, chapterKey: String) {
    val help = rememberSaveable { mutableStateOf(false) }
    val repository = rememberLearningRepository()
    val data = rememberSnapshot(repository)
    val scroll = rememberScrollState()
    val snapshot = data.value
    // Rebuilt only when the papers list changes, not on every snapshot; with no snapshot it works
    // from an empty list.
    val content = remember(snapshot?.papers) {
        val papers = snapshot?.papers ?: emptyList()
        MapPages(papers)
    }
    // Empty until the snapshot loads, so every page first reads as unread.
    val reading = remember(snapshot) {
        if (snapshot != null) MapReading.readPages(snapshot.derived.events) else emptySet()
    }
    // Null until the snapshot loads; it is rebuilt when the chapter key or the read pages change.
    val model = remember(snapshot, chapterKey, reading) {
        if (snapshot != null) {
            BookMapModel.chapter(
                snapshot.course,
                snapshot.derived,
                snapshot.papers,
                chapterKey,
                reading,
                content,
            )
        } else {
            null
        }
    }
    // Until the model is built, the title falls back to the chapter's course title, which may also
    // be null.
    val title = model?.title ?: snapshot?.course?.chapter(chapterKey)?.title
    // Shows a loading label while there is no snapshot, and a generic map label once data is
    // loaded but no title is found.
    val heading = title ?: if (snapshot == null) "লোড হচ্ছে" else "ম্যাপ"
    // Remembered per navigator so the back action keeps the same identity across recompositions.
    val back: () -> Unit = remember(nav) { { nav.pop() } }
    // The trail shows the map segment only once the chapter title is known.
    val trail = if (title != null) listOf("ম্যাপ") else emptyList()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Bl.colors.canvas)
            .testTag("chapter-screen"),
    ) {
        MapTopBar(
            title = heading,
            onBack = back,
            crumbs = trail,
            trailing = {
                BlIconButton(
                    icon = BlIcons.helpCircle,
                    contentDescription = "অগ্রগতি কীভাবে হিসাব হ\u09df",
                    onClick = { help.value = true },
                )
            },
        )
        // Order matters: a null snapshot shows the skeleton, and a missing model or an empty topic
        // list shows the empty state, so the body only runs with both non-null and at least one
        // topic.
        when {
            snapshot == null -> LoadingSkeleton(kind = SkeletonKind.List)
            model == null || model.topics.isEmpty() -> EmptyState(
                icon = BlIcons.bookOpen,
                title = "এই অধ্যা\u09dfের বই এখনো আসেনি",
                body = "এই অধ্যা\u09dfের কোনো বই এখনো অ্যাপে আসেনি। বই এলে এখানে টপিকগুলো দেখাবে।",
                action = StateAction("ম্যাপে ফিরে যাও", back, testTag = "chapter-missing-back"),
            )
            else -> ChapterBody(nav, repository, snapshot, model, scroll, content, reading)
        }
    }
    // Drawn after the column so the sheet sits above the screen; the flag is saveable, so an open
    // sheet survives recreation.
    if (help.value) {
        MapHelpSheet(onDismiss = { help.value = false })
    }
}

@Composable
private fun ChapterBody(
    navigator: Navigator,
    repository: LearningRepository,
    snapshot: LearningSnapshot,
    model: BookChapterUi,
    scroll: ScrollState,
    content: MapPages,
    reading: Set<String>,
) {
    // This may be null, as the title lookup above allows, and it is passed on to topicNumber
    // unchanged.
    val chapter = snapshot.course.chapter(model.chapterId)
    val current = remember(model, snapshot.today.currentTopicId) {
        BookMapModel.chapterNow(model, snapshot.today.currentTopicId)
    }
    // Each topic's board, computed once per model so the rows do not re-derive it.
    val boards = remember(model) {
        model.topics.associate { it.topicId to BookBoards.board(it) }
    }
    // Keyed on the topic id rather than the current object, so an equal topic in a new model does
    // not rebuild the check.
    val check = remember(current?.topicId, snapshot.papers) {
        current?.let { BookMapModel.quickCheck(snapshot.papers, it.topic) }
    }
    // Counted off the check's anchors; a count that fails reads as zero, which hides
    // the quick row.
    val selectable by produceState<Int?>(null, check, snapshot.logVersion) {
        // The producer restarts whenever the check or the log version changes, and the count stays
        // null until the first result arrives.
        val engine = repository.engine()
        // Counting runs on the default dispatcher, so the composition thread does not wait for the
        // engine.
        value = withContext(Dispatchers.Default) {
            // With no current topic there is no check, and the count is zero rather than null.
            check?.let { runCatching { engine.quickCheckCount(snapshot.derived, it.anchors) }.getOrDefault(0) }
                ?: 0
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .testTag("chapter-scroll"),
    ) {
        ContentWidth(Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 28.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                // The read value is a percent from 0 to 100, so 45 draws 0.45 of the bar; a null
                // value draws an empty bar and no percent label.
                MapProgress(
                    (model.read ?: 0) / 100f,
                    Modifier.testTag("chapter-info"),
                    MapCopy.chapterInfo(model.paperTitle, model.topics.size),
                    model.read?.let(MapCopy::percent),
                )
                Column(modifier = Modifier.testTag("chapter-topics")) {
                    MapLabel("টপিক")
                    model.topics.forEachIndexed { index, topic ->
                        val board = boards.getValue(topic.topicId)
                        val hasLoop = !topic.noLoop
                        // A coverage-only topic whose reading has not loaded says so
                        // instead of showing a number.
                        val known = !topic.noLoop || BookMapModel.hasReading(topic.topic, snapshot.papers)
                        val meta = if (known) {
                            MapCopy.topicMeta(
                                read = model.topicRead[topic.topicId],
                                closed = BookBoards.closed(board),
                                closable = BookBoards.closable(board),
                                practice = hasLoop,
                            )
                        } else {
                            "এই টপিক এখনো আসেনি"
                        }
                        val unavailable = when {
                            // A coverage-only topic has no drill questions.
                            known && topic.noLoop -> "অনুশীলনের প্রশ্ন নেই"
                            else -> null
                        }
                        // A topic that never loaded shows no bar.
                        val read = if (known) model.topicRead[topic.topicId]?.div(100f) else null
                        // A topic with an open loop leads to its board; a coverage-only
                        // one has no board to show, so it leads to its text.
                        val open = remember(hasLoop, navigator, topic) {
                            { navigator.push(if (hasLoop) Route.TopicBoard(topic.topicId) else BookBoards.readRoute(topic.topic)) }
                        }
                        // A topic that never loaded still gets a row, but the row is disabled.
                        MapRow(
                            title = topic.topic.title,
                            modifier = Modifier.testTag("chapter-topic-${topic.topicId}"),
                            meta = listOfNotNull(meta, unavailable).joinToString(" · ").ifEmpty { null },
                            leading = {
                                MapDot(
                                    number = BookMapModel.topicNumber(chapter, topic.topic),
                                    look = if (topic.status?.sealedOnce == true) MapDotLook.Done else MapDotLook.Plain,
                                )
                            },
                            progress = read,
                            onClick = open,
                            disabled = !known,
                            last = index == model.topics.lastIndex,
                            metaTag = "chapter-topic-state-${topic.topicId}",
                        )
                    }
                }
                // Hidden while the count is still unknown and when it is zero.
                val drills = selectable ?: 0
                // Needs both a current topic and a positive count; its click does nothing if the
                // check is null.
                if (current != null && drills > 0) {
                    MapRow(
                        title = MapCopy.quickCta(drills),
                        modifier = Modifier.testTag("chapter-quick"),
                        meta = current.topic.title,
                        leading = { MapDot(number = null) },
                        onClick = remember(check, navigator) {
                            { if (check != null) navigator.push(Route.Session(check.toJson())) }
                        },
                        last = true,
                    )
                }
                ChapterResourcesRow(navigator, snapshot, model)
            }
        }
    }
}

/**
 * One row counting how many of the chapter's resources are done; it opens the
 * chapter's resource library. Not shown when the chapter has no resources.
 */
@Composable
private fun ChapterResourcesRow(navigator: Navigator, snapshot: LearningSnapshot, model: BookChapterUi) {
    val topicIds = remember(model) { model.topics.map { it.topicId } }
    val paper = remember(topicIds, snapshot.papers) {
        // The paper is taken from the first topic that resolves to one, and is null if none does.
        topicIds.firstNotNullOfOrNull { ChapterTopics.paperOf(snapshot.papers, it) }
    }
    // When no scope can be built, the row is not drawn at all.
    val scope = rememberResScope(paper, snapshot.papers, visitor = true) ?: return
    // Keyed on the scope's key, so the placement is redone only when the scope or the topic list
    // changes.
    val entries = remember(scope.key, topicIds) {
        ResourcePlacement.chapter(scope.views, topicIds).flatMap { it.second }
    }
    // A chapter with no placed resources draws no row.
    if (entries.isEmpty()) return
    val total = entries.size
    // The done count is recomputed on each recomposition, so it follows changes in the scope.
    val done = entries.count { scope.done(it) }
    MapRow(
        title = "ভিডিও ও অ্যানিমেশন",
        modifier = Modifier.testTag("chapter-resources"),
        meta = ResourceCopy.mapMchapterM(ResourceText.n(total), ResourceText.n(done)),
        leading = { MapDot(number = null) },
        onClick = remember(navigator, model) { { navigator.push(Route.ResourceLibrary(model.chapterId)) } },
        last = true,
        metaTag = "chapter-resources-meta",
    )
}
