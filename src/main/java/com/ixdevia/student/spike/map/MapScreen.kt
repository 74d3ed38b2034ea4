/*
 * Renders a learning map for the current snapshot: a top bar with a help button, then a loading
 * skeleton or the map body. The body loads the last reading position off the main thread and picks
 * a subject. The subject is the one the user chose, persisted in state and in SharedPreferences,
 * or else a default from MapOrganization.initial. From that subject's scope, BookMapModel builds
 * the chapter model and a hero guidance. These drive a next-step card, a summary and a list of
 * chapter rows, and each of them maps a click to a Navigator route or tab.
 */
package com.ixdevia.student.spike.map

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.ReaderLauncher
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.mission.BoardCta
import com.ixdevia.student.spike.mission.BookBoards
import com.ixdevia.student.spike.mission.MapHelpSheet
import com.ixdevia.student.spike.mission.MapReading
import com.ixdevia.student.spike.mission.rememberLearningRepository
import com.ixdevia.student.spike.mission.rememberSnapshot
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.ContentWidth
import com.ixdevia.student.spike.ui.bnDigits
import com.ixdevia.student.spike.ui.clean.MapDotLook
import com.ixdevia.student.spike.ui.clean.MapIconDot
import com.ixdevia.student.spike.ui.clean.MapDot
import com.ixdevia.student.spike.ui.clean.MapLabel
import com.ixdevia.student.spike.ui.clean.MapRow
import com.ixdevia.student.spike.ui.clean.MapTopBar
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The snapshot from the repository stays null until it is loaded, and the skeleton is shown until
 * then.
 */
@Composable
fun MapScreen(nav: Navigator) {
    val repo = rememberLearningRepository()
    val snapshot by rememberSnapshot(repo)

    // Saved with rememberSaveable, so an open help sheet stays open across configuration changes.
    var showHelp by rememberSaveable { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(Bl.colors.canvas).testTag("map-screen")) {
        MapTopBar(
            title = "\u09ae\u09cd\u09af\u09be\u09aa",
            trailing = {
                BlIconButton(
                    BlIcons.helpCircle,
                    contentDescription = "\u0985\u0997\u09cd\u09b0\u0997\u09a4\u09bf \u0995\u09c0\u09ad\u09be\u09ac\u09c7 \u09b9\u09bf\u09b8\u09be\u09ac \u09b9\u09df",
                    onClick = { showHelp = true }, modifier = Modifier.testTag("map-header-help"),
                )
            },
        )

        // Copies the delegated snapshot into a local val so the null check can smart-cast it.
        val snap = snapshot
        if (snap == null) {
            LoadingSkeleton(SkeletonKind.List)
        } else {
            MapBody(nav = nav, snapshot = snap)
        }
    }

    // The sheet is emitted after the Column rather than inside it, so it is not laid out as part
    // of the column.
    if (showHelp) MapHelpSheet(onDismiss = { showHelp = false })
}

/**
 * Needs a loaded snapshot. It returns early with a skeleton while the reading position is unknown,
 * and with a go-to-book card when no subject can be selected. Otherwise it derives every card text
 * and click target from one subject scope.
 */
@Composable
private fun MapBody(nav: Navigator, snapshot: LearningSnapshot) {
    val context = LocalContext.current
    // Keyed on context, so the preferences object is fetched once per context instead of on every
    // recomposition.
    val preferences = remember(context) {
        context.getSharedPreferences("map_preferences", Context.MODE_PRIVATE)
    }
    // The stored id is read only when there is no saved state. Later choices are written to both
    // the state and the preferences in onSelect.
    var chosenId by rememberSaveable {
        mutableStateOf(preferences.getString("subject", null))
    }
    val papers = snapshot.papers
    val pages = remember(papers) { MapPages(snapshot.papers) }
    val subjects = remember(snapshot.course) { MapOrganization.subjects(snapshot.course) }
    val readPages = remember(snapshot.derived) { MapReading.readPages(snapshot.derived.events) }

    /** The last reading position is loaded off the main thread; a failed read counts as none. */
    val startingPlace by produceState<ResumeKnown?>(null, papers) {
        // runCatching turns any failure into null. ResumeKnown then holds the chapter id with a
        // leading "book:" removed, so "book:ch3#p2" becomes "ch3#p2". A null id means no position,
        // which differs from the producer's initial null, meaning not loaded yet.
        value = withContext(Dispatchers.IO) {
            val lastRead = runCatching { ReaderLauncher.bookLastRead(context) }.getOrNull()
            ResumeKnown(lastRead?.chapterId?.removePrefix("book:"))
        }
    }
    // The wrapper lets a resolved "no position" (lineRef null) pass, while an unresolved load
    // keeps the skeleton.
    val known = startingPlace
    if (known == null) {
        LoadingSkeleton(SkeletonKind.List)
        return
    }
    // The default subject can depend on the last reading reference, so it is recomputed when the
    // resume result changes.
    val defaultId = remember(subjects, snapshot.course, pages, known) {
        MapOrganization.initial(subjects, snapshot.course, pages, known.lineRef)
    }
    // A chosen id counts only while it still matches a subject, so a stale stored id falls back to
    // the default. The result is null only when both fail.
    val selected = subjects.firstOrNull { it.id == chosenId } ?: defaultId
    // With no subject there is nothing to map, so only a card that switches to the Book tab is
    // shown.
    if (selected == null) {
        ContentWidth(Modifier.padding(16.dp)) {
            MapNextStep(
                eyebrow = "\u09a4\u09cb\u09ae\u09be\u09b0 \u0985\u0997\u09cd\u09b0\u0997\u09a4\u09bf",
                title = "\u0986\u0997\u09c7 \u09ac\u0987 \u09aa\u09dc\u09cb",
                meta = "\u09ac\u0987 \u09a5\u09c7\u0995\u09c7 \u09aa\u09dc\u09be \u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09cb\u0964 \u0985\u09a8\u09c1\u09b6\u09c0\u09b2\u09a8\u09c7\u09b0 \u0985\u0997\u09cd\u09b0\u0997\u09a4\u09bf \u0986\u09b2\u09be\u09a6\u09be \u0995\u09b0\u09c7 \u098f\u0996\u09be\u09a8\u09c7 \u09a6\u09c7\u0996\u09be\u09ac\u09c7\u0964",
                cta = "\u09ac\u0987 \u099f\u09cd\u09af\u09be\u09ac\u09c7 \u09af\u09be\u0993",
                onClick = { nav.selectTab(MainTab.Book) },
            )
        }
        return
    }
    // Narrows the course to the selected subject; every later topic, cell and chapter lookup goes
    // through this scope.
    val scope = remember(snapshot.course, selected) {
        MapOrganization.scope(snapshot.course, selected)
    }
    // Builds the chapter and paper model whose papers, closed and total values feed the summary
    // and the chapter list below.
    val organized = remember(scope, snapshot.derived, readPages, pages) {
        BookMapModel.build(scope, snapshot.derived, snapshot.papers, readPages, pages)
    }
    val guidance = remember(organized, scope, snapshot.derived, snapshot.today) {
        BookMapModel.hero(organized, scope, snapshot.derived, snapshot.today)
    }

    // A review takes the topic of its first pattern's cell.
    val heroTopic = when (val action = guidance.action) {
        is MapHeroAction.Practice -> scope.topic(action.topicId)
        is MapHeroAction.Review ->
            action.request.patternIds.firstOrNull()?.let { scope.cell(it)?.topicId }?.let(scope::topic)
        else -> null
    }
    // First topic that has book text to read.
    val beginningTopic = scope.topicsInOrder.firstOrNull { topic ->
        BookMapModel.hasReading(topic, snapshot.papers)
    }
    // The last reading position is only resumed when its page belongs to this subject.
    val resumeAnchor = known.lineRef?.takeIf { anchor ->
        scope.topicsInOrder.any { topic ->
            pages.of(topic.topicId).values.any { it.contains(anchor.substringBefore('#')) }
        }
    }
    // A matching resume anchor wins over the first readable topic. When neither exists there is no
    // read target, and the Read action falls back to the Book tab.
    val readTarget = when {
        resumeAnchor != null -> Route.BookReader(resumeAnchor)
        beginningTopic != null -> BookBoards.readRoute(beginningTopic)
        else -> null
    }
    // Computes one read figure per topic in scope order, and MapReading.chapterPercent combines
    // them into the summary percentage.
    val readPercent = remember(scope, snapshot.derived, readPages, pages) {
        MapReading.chapterPercent(
            scope.topicsInOrder.map { topic ->
                BookMapModel.topicRead(
                    BookBoards.ref(scope, snapshot.derived, snapshot.papers, topic),
                    pages,
                    readPages,
                )
            },
        )
    }
    // The title is the hero topic. Failing that, Exam gets its fixed label and other actions use
    // the first readable topic, then the same fallback title as the no-subject card.
    val guidanceTitle = heroTopic?.title
        ?: if (guidance.action == MapHeroAction.Exam) {
            "\u09ae\u09a1\u09c7\u09b2 \u099f\u09c7\u09b8\u09cd\u099f\u09c7\u09b0 \u09aa\u09cd\u09b0\u09b8\u09cd\u09a4\u09c1\u09a4\u09bf"
        } else {
            beginningTopic?.title ?: "\u0986\u0997\u09c7 \u09ac\u0987 \u09aa\u09dc\u09cb"
        }
    // The when has no else, so every MapHeroAction case must be listed here. Read shows the same
    // text as Practice with read set.
    val guidanceEyebrow = when (val action = guidance.action) {
        is MapHeroAction.Review -> "\u098f\u0996\u09a8 \u09b0\u09bf\u09ad\u09bf\u09b6\u09a8 \u0995\u09b0\u09cb"
        is MapHeroAction.Practice ->
            if (!action.read) "\u098f\u0996\u09a8 \u0985\u09a8\u09c1\u09b6\u09c0\u09b2\u09a8 \u0995\u09b0\u09cb"
            else "\u098f\u0996\u09a8 \u09aa\u09dc\u09cb"
        MapHeroAction.Exam -> "\u098f\u09ac\u09be\u09b0 \u09a8\u09bf\u099c\u09c7\u0995\u09c7 \u09af\u09be\u099a\u09be\u0987 \u0995\u09b0\u09cb"
        MapHeroAction.Read -> "\u098f\u0996\u09a8 \u09aa\u09dc\u09cb"
    }
    // For unread Practice, boss is checked before wait. Read reuses the no-subject card's text
    // when there is no read target, and otherwise the text of Practice with read set.
    val guidanceMeta = when (val action = guidance.action) {
        is MapHeroAction.Review -> "\u098f\u0987 \u099f\u09aa\u09bf\u0995\u09c7\u09b0 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09c7\u09b0 \u09a7\u09b0\u09a8\u0997\u09c1\u09b2\u09cb \u0986\u09ac\u09be\u09b0 \u0985\u09a8\u09c1\u09b6\u09c0\u09b2\u09a8 \u0995\u09b0\u09be \u09a6\u09b0\u0995\u09be\u09b0\u0964"
        is MapHeroAction.Practice ->
            if (action.read) "\u09ac\u0987\u09df\u09c7\u09b0 \u0985\u0982\u09b6\u099f\u09be \u09ac\u09c1\u099d\u09c7 \u09a8\u09bf\u09df\u09c7 \u0985\u09a8\u09c1\u09b6\u09c0\u09b2\u09a8 \u0995\u09b0\u09cb\u0964"
            else when {
                action.boss -> "\u09b9\u09bf\u09a8\u09cd\u099f \u09a8\u09c7\u0987, \u09b8\u09ae\u09df\u09c7\u09b0 \u099a\u09be\u09aa \u09a8\u09c7\u0987 \u00b7 \u099a\u09be\u09b0 \u0985\u0982\u09b6 \u0996\u09be\u09a4\u09be\u09df \u09b2\u09bf\u0996\u09c7 \u09ac\u0987\u09df\u09c7\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0\u09c7\u09b0 \u09b8\u09be\u09a5\u09c7 \u09ae\u09c7\u09b2\u09be\u0993"
                action.wait -> "\u0986\u099c\u0995\u09c7\u09b0 \u09ae\u09a4\u09cb \u09b9\u09df\u09c7 \u0997\u09c7\u099b\u09c7"
                else -> "\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u0985\u09a8\u09c1\u09b6\u09c0\u09b2\u09a8 \u0995\u09b0\u09c7 \u09a7\u09be\u09aa\u09c7 \u09a7\u09be\u09aa\u09c7 \u09a6\u0995\u09cd\u09b7\u09a4\u09be \u09ac\u09be\u09dc\u09be\u0993\u0964"
            }
        MapHeroAction.Exam -> "\u09b8\u09ae\u09df \u09a7\u09b0\u09c7 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09c7\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0 \u09a6\u09bf\u09df\u09c7 \u09aa\u09cd\u09b0\u09b8\u09cd\u09a4\u09c1\u09a4\u09bf \u09af\u09be\u099a\u09be\u0987 \u0995\u09b0\u09cb\u0964"
        MapHeroAction.Read ->
            if (readTarget == null) "\u09ac\u0987 \u09a5\u09c7\u0995\u09c7 \u09aa\u09dc\u09be \u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09cb\u0964 \u0985\u09a8\u09c1\u09b6\u09c0\u09b2\u09a8\u09c7\u09b0 \u0985\u0997\u09cd\u09b0\u0997\u09a4\u09bf \u0986\u09b2\u09be\u09a6\u09be \u0995\u09b0\u09c7 \u098f\u0996\u09be\u09a8\u09c7 \u09a6\u09c7\u0996\u09be\u09ac\u09c7\u0964"
            else "\u09ac\u0987\u09df\u09c7\u09b0 \u0985\u0982\u09b6\u099f\u09be \u09ac\u09c1\u099d\u09c7 \u09a8\u09bf\u09df\u09c7 \u0985\u09a8\u09c1\u09b6\u09c0\u09b2\u09a8 \u0995\u09b0\u09cb\u0964"
    }
    // Only the Read action overrides guidance.cta. It picks a continue label when resuming, a
    // start label for any other read target, and the Book tab label otherwise.
    val guidanceCta = when {
        guidance.action == MapHeroAction.Read && resumeAnchor != null -> "\u09aa\u09dc\u09be \u099a\u09be\u09b2\u09bf\u09df\u09c7 \u09af\u09be\u0993"
        guidance.action == MapHeroAction.Read && readTarget != null -> "\u09aa\u09dc\u09be \u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09cb"
        guidance.action == MapHeroAction.Read -> "\u09ac\u0987 \u099f\u09cd\u09af\u09be\u09ac\u09c7 \u09af\u09be\u0993"
        else -> guidance.cta
    }
    // Review opens the hero topic's board and pushes a Session built from the request JSON only
    // when no topic was found. Practice with read set and a known topic asks BookBoards for the
    // board's CTA. Otherwise, including read with an unknown topic, it opens the topic board by
    // id.
    val openGuidance = {
        when (val action = guidance.action) {
            is MapHeroAction.Review ->
                heroTopic?.let { nav.push(Route.TopicBoard(it.topicId)) }
                    ?: nav.push(Route.Session(action.request.toJson()))
            is MapHeroAction.Practice -> {
                val topic = scope.topic(action.topicId)
                if (action.read && topic != null) {
                    // Opens the reader at the board's read anchor when the board offers one.
                    val ref = BookBoards.ref(scope, snapshot.derived, snapshot.papers, topic)
                    // A Read CTA opens the reader at its anchor with returnTo "board-read" and the
                    // topic id. Any other CTA opens the topic's plain read route.
                    when (val target = BookBoards.cta(ref, BookBoards.board(ref))) {
                        is BoardCta.Read ->
                            nav.push(
                                Route.BookReader(
                                    target.anchor,
                                    null,
                                    null,
                                    returnTo = "board-read",
                                    topicId = topic.topicId,
                                ),
                            )
                        else -> nav.push(BookBoards.readRoute(topic))
                    }
                } else {
                    nav.push(Route.TopicBoard(action.topicId))
                }
            }
            MapHeroAction.Exam -> nav.selectTab(MainTab.Exam)
            // Pushes the read target when there is one, otherwise switches to the Book tab.
            MapHeroAction.Read -> readTarget?.let(nav::push) ?: nav.selectTab(MainTab.Book)
        }
    }
    // Keying on the subject id drops the old scroll state when the subject changes, so each newly
    // shown subject starts at the top.
    val scroll = key(selected.id) { rememberScrollState() }

    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).testTag("map-scroll"),
    ) {
        ContentWidth(Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 28.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The choice updates the state at once. The preference write uses apply, which
                // writes asynchronously.
                MapSubjectPicker(
                    subjects = subjects,
                    selected = selected,
                    onSelect = { subject ->
                        chosenId = subject.id
                        preferences.edit().putString("subject", subject.id).apply()
                    },
                )
                MapNextStep(
                    eyebrow = guidanceEyebrow,
                    title = guidanceTitle,
                    meta = guidanceMeta,
                    cta = guidanceCta,
                    onClick = openGuidance,
                )
                // Shows the combined read percentage next to the closed and total counts from the
                // built model.
                MapSummary(readPercent, organized.closed, organized.total)

                Column {
                    // The count sums chapters over every paper; empty papers add zero and are
                    // skipped below.
                    MapLabel("\u0985\u09a7\u09cd\u09af\u09be\u09df", count = MapCopy.chaptersCount(organized.papers.sumOf { it.chapters.size }))
                    organized.papers.filter { it.chapters.isNotEmpty() }.forEach { paper ->
                        // Paper headings are only shown when there is more than one paper.
                        if (organized.papers.size > 1) MapLabel(text = paper.title)
                        // isLast is computed per paper, so the last row of each paper's group is
                        // marked.
                        paper.chapters.forEachIndexed { i, ch ->
                            ChapterRow(ch, isLast = i == paper.chapters.lastIndex) {
                                // A chapter that is not downloaded opens its paper instead.
                                if (ch.hasBoard && !ch.notDownloaded) {
                                    nav.push(Route.Chapter(ch.chapterKey))
                                } else if (ch.notDownloaded) {
                                    nav.push(Route.BookPaper(paper.paperId))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// One chapter row of the map.
@Composable
private fun ChapterRow(ch: ChapterRowUi, isLast: Boolean, onClick: () -> Unit) {
    // Matches the click handler: only rows with a board or the not-downloaded flag respond.
    val reachable = ch.hasBoard || ch.notDownloaded
    // Practice chapters only. At least one sealed topic is needed, and sealed must reach the loop
    // count; for example sealed 3 and loop 3 qualifies, sealed 2 and loop 3 does not.
    val grand = ch.practice && ch.sealedTopics > 0 && ch.sealedTopics >= ch.loopTopics
    MapRow(
        title = ch.title,
        modifier = Modifier.testTag("map-chapter-${ch.chapterKey}"),
        meta = when {
            // The not-downloaded text takes priority, so a chapter flagged as not downloaded shows
            // it even if it also has a board.
            ch.notDownloaded -> "\u09ab\u09cb\u09a8\u09c7 \u09a8\u09be\u09ae\u09be\u09a8\u09cb \u09b9\u09df\u09a8\u09bf \u00b7 \u09ac\u0987 \u099f\u09cd\u09af\u09be\u09ac\u09c7 \u09a8\u09be\u09ae\u09be\u0993"
            ch.hasBoard -> MapCopy.chapterMeta(
                topics = ch.topics, read = ch.read, closed = ch.closed,
                total = ch.total, practice = ch.practice,
            )
            else -> "\u098f\u0987 \u0985\u09a7\u09cd\u09af\u09be\u09df\u09c7\u09b0 \u09ac\u0987 \u098f\u0996\u09a8\u09cb \u0986\u09b8\u09c7\u09a8\u09bf"
        },
        leading = {
            // A chapter number is shown in Bangla digits; chapters without one get a book icon.
            val chipNumber = ch.number
            if (chipNumber != null) {
                // The dot uses the Done look only for the grand case worked out above.
                MapDot(
                    number = bnDigits(chipNumber.toString()),
                    look = if (grand) MapDotLook.Done else MapDotLook.Plain,
                )
            } else {
                // Chapters without a number get an icon dot, so the leading slot is never left
                // empty.
                MapIconDot(BlIcons.bookOpen)
            }
        },
        progress = if (ch.hasBoard && !ch.notDownloaded) ch.read?.let { it / 100f } else null,
        onClick = onClick,
        disabled = !reachable,
        last = isLast,
        metaTag = "map-chapter-meta-${ch.chapterKey}",
    )
}
