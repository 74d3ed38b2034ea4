package com.ixdevia.student.spike.mission

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.learn.store.SavedAnchor
import com.ixdevia.student.spike.resources.ChapterTopics
import com.ixdevia.student.spike.resources.ResSheet
import com.ixdevia.student.spike.resources.ResourceCopy
import com.ixdevia.student.spike.resources.ResourcePlacement
import com.ixdevia.student.spike.resources.ResourceText
import com.ixdevia.student.spike.resources.ResourceUi
import com.ixdevia.student.spike.resources.rememberResScope
import com.ixdevia.student.spike.resources.topicTitle
import com.ixdevia.student.spike.ui.ContentWidth
import com.ixdevia.student.spike.ui.board.BoardRing
import com.ixdevia.student.spike.ui.clean.MapCta
import com.ixdevia.student.spike.ui.clean.MapCtaPlaceholder
import com.ixdevia.student.spike.ui.clean.MapEyebrow
import com.ixdevia.student.spike.ui.clean.MapHero
import com.ixdevia.student.spike.ui.clean.MapHeroTitle
import com.ixdevia.student.spike.ui.clean.MapIcons
import com.ixdevia.student.spike.ui.clean.MapLink
import com.ixdevia.student.spike.ui.clean.MapMeta
import com.ixdevia.student.spike.ui.clean.MapRow
import com.ixdevia.student.spike.ui.clean.MapTileLook
import com.ixdevia.student.spike.ui.clean.MapTone
import com.ixdevia.student.spike.ui.icons.BlIcons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Where the board's read action leads for the topic, or null when there is
 * no read target or it can't be worked out.
 */
internal suspend fun noLoopRead(
    snap: LearningSnapshot,
    ref: BookTopicRef,
    resume: SavedAnchor,
): BoardRead? = coroutineScope {
    // Any exception becomes null, so a failed lookup looks the same to the board as no read
    // target.
    runCatching {
        // A null target also yields null; only a found target becomes a BookReader route.
        MapReading.readTarget(
            snap.papers,
            ref.topic,
            MapReading.topicPages(snap.papers, ref.topicId),
            MapReading.readPages(snap.derived.events),
            resume,
        )?.let { target ->
            BoardRead(
                Route.BookReader(target.lineRef, target.bookId, target.editionId),
                target.continues,
            )
        }
    }.getOrNull()
}

/** The tile look of a type cell. */
internal fun TypeLook.tile(): MapTileLook = when (this) {
    TypeLook.New -> MapTileLook.New
    TypeLook.Known -> MapTileLook.Known
    TypeLook.Can -> MapTileLook.Can
    TypeLook.Due -> MapTileLook.Due
}

/** The icon of a type cell: new ○, known 👁, can ✓, due ↻. */
internal fun TypeLook.icon(): ImageVector = when (this) {
    TypeLook.New -> MapIcons.circle
    TypeLook.Known -> BlIcons.eye
    TypeLook.Can -> BlIcons.check
    TypeLook.Due -> MapIcons.rotate
}

/** The pure-model hero glyph → the canonical stroke vector. */
private fun BoardHeroIcon.vector(): ImageVector = when (this) {
    BoardHeroIcon.Rotate -> MapIcons.rotate
    BoardHeroIcon.Book -> BlIcons.bookOpen
    BoardHeroIcon.Play -> BlIcons.play
    BoardHeroIcon.Crown -> BlIcons.crown
    BoardHeroIcon.Clock -> BlIcons.clock
    BoardHeroIcon.Trophy -> MapIcons.trophy
}

/**
 * The live Board body: hero, resources row, type grid, boss row and the
 * sheets they open.
 */
@Composable
fun BookBoardBody(
    nav: Navigator,
    repo: LearningRepository,
    snap: LearningSnapshot,
    ref: BookTopicRef,
    scroll: ScrollState,
    /** Cell whose single-type sheet is open on arrival. */
    selectedCellId: String? = null,
) {
    val scope = rememberCoroutineScope()
    val topicId = ref.topicId
    val status = ref.status
    // Keyed on syllabusChoice rather than the whole profile, so other profile changes don't
    // rebuild the board.
    val shortOnly = remember(
        snap.profile.syllabusChoice, snap.config, snap.papers,
    ) { BookBoards.shortOnly(snap.profile, snap.config, snap.papers) }
    val board = remember(ref, shortOnly) { BookBoards.board(ref, shortOnly) }
    val copy = remember(snap.config) { BookBoards.copyOf(snap.config) }
    // Remembered so the lambda keeps its identity across recompositions; tiles and groups use it
    // as a remember key and would rebuild every frame otherwise.
    val ringLabel: (BoardRing) -> String =
        remember(copy) { { ring -> BookBoards.ringLabel(ring, copy) } }
    val dayLabel = MissionEvents.day(snap.now)
    val cta = BookBoards.cta(ref, board)
    val boss = BookBoards.boss(ref)
    val bossResult = BookBoards.bossResult(snap.derived, topicId)
    // Latest "resume" anchor for the no-loop hero copy; null until it is loaded.
    val noLoopRead = produceState<Known<BoardRead>?>(
        if (ref.noLoop) null else Known(null),
        ref.topicId, ref.noLoop, snap.papers, snap.logVersion,
    ) {
        // Keys can flip noLoop off while this producer runs, so settle the value here instead of
        // keeping an older read.
        if (!ref.noLoop) {
            value = Known(null)
            return@produceState
        }
        // A failing or absent anchor store counts as "no anchor" and never blocks the hero. Only
        // "resume" anchors count, and the latest updatedAt wins.
        val anchor = runCatching { repo.anchors?.all() }.getOrNull()
            ?.filter { it.kind == "resume" }?.maxByOrNull { it.updatedAt }
        // Always wrapped in Known, even when the inner result is null, so the hero stops waiting
        // once the lookup has finished.
        value = Known(
            withContext(Dispatchers.Default) {
                anchor?.let { noLoopRead(snap, ref, it) }
            },
        )
    }
    val hero = remember(ref, board, cta, snap.derived.due, noLoopRead.value) {
        TopicBoardModel.hero(
            ref, board, cta, snap.derived.due, ringLabel, noLoopRead.value?.value,
        )
    }
    val tiles = remember(board, ringLabel) { TopicBoardModel.tiles(board, ringLabel) }
    val groups = remember(board, ringLabel) { TopicBoardModel.groups(board, ringLabel) }
    val dueCells = remember(ref, snap.derived.due) {
        TopicBoardModel.dueCells(ref, snap.derived.due).toSet()
    }

    // — local presentation state (rememberSaveable → survives rotation) —
    val reviewOnly = rememberSaveable(topicId) {
        // The review filter is on at arrival only when something is due and no single-type sheet
        // was asked for. It is keyed on topicId, so a new topic re-evaluates this.
        mutableStateOf(selectedCellId == null && dueCells.isNotEmpty())
    }
    val dueCount = tiles.count { it.cellId in dueCells }
    val noQuestionCells = remember(board) { TopicBoardModel.noQuestionCells(board) }
    val bossRow = TopicBoardModel.bossRow(boss, cta, bossResult)
    // Seeded from selectedCellId only the first time; after that the saved value wins, including
    // across rotation.
    val sheetFor = rememberSaveable { mutableStateOf(selectedCellId) }
    var selectedCell by sheetFor
    val help = rememberSaveable { mutableStateOf(false) }
    var helpOpen by help
    val bossPanel = rememberSaveable { mutableStateOf(false) }
    var bossOpen by bossPanel
    val noQuestionsOpen = rememberSaveable { mutableStateOf(false) }
    var noQuestionOpen by noQuestionsOpen

    // Re-derive learning state whenever the shown topic changes.
    LaunchedEffect(topicId) { repo.recompute() }
    // Event timestamps never go backwards and never repeat.
    val lastStamp = remember { mutableLongStateOf(0L) }
    fun start(request: SessionRequest) = nav.push(Route.Session(request.toJson()))
    fun openBooks(topic: String, subtopicId: String? = null) =
        nav.push(Route.AllBooks(topic, subtopicId))

    // Reruns when the sealed flag or the set of shown ceremonies changes. ceremonyDue also
    // receives the current route.
    LaunchedEffect(status?.sealedOnce, snap.profile.shownCeremonies) {
        if (MissionUi.ceremonyDue(
                status != null && status.sealedOnce, topicId,
                snap.profile.shownCeremonies, nav.current,
            )
        ) {
            nav.push(Route.SealCeremony(topicId))
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(scroll)
            .testTag("board-scroll"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ContentWidth(
            Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 28.dp),
        ) {
            BookBoardBodyContent(
                ref, board, hero, nav, scope, repo, snap, topicId, tiles, noQuestionCells, lastStamp,
                noLoopRead, dueCount, reviewOnly, groups, dueCells, selectedCellId.orEmpty(), sheetFor,
                noQuestionsOpen, bossRow, bossPanel, help,
            )
        }
    }

    // sheets: single-type / boss / no-question / help
    val sheetUi = selectedCell?.let { cellId ->
        BookBoards.cellSheet(
            ref, cellId, dayLabel, shortOnly, copy,
            BookBoards.freshCount(snap.derived, cellId),
        )
    }
    // A set selectedCell shows nothing if cellSheet returns null for it.
    if (sheetUi != null) {
        TypeInfoSheet(
            sheetUi,
            repo,
            snap,
            { selectedCell = null },
            sheetUi.practice?.let { target ->
                {
                    // Close the sheet before navigating, so it is gone when the user returns.
                    selectedCell = null
                    start(target)
                }
            },
            {
                selectedCell = null
                // An empty subtopicId becomes null, which opens the whole topic's books.
                openBooks(topicId, sheetUi.subtopicId.ifEmpty { null })
            },
        )
    }
    if (bossOpen) {
        BossSheet(
            boss,
            bossResult,
            bossRow.startLabel,
            {
                bossOpen = false
                start(SessionRequest.Boss(topicId, null, null))
            },
            { bossOpen = false },
        )
    }
    if (noQuestionOpen) {
        NoQuestionTypesSheet(
            noQuestionCells.map { cell ->
                (TopicBoardModel.typeName(cell, ringLabel) ?: cell.patternId) to BookBoards.cellSheet(
                    ref, cell.patternId, dayLabel, shortOnly, copy,
                )?.excludedHead
            },
            { noQuestionOpen = false },
        )
    }
    if (helpOpen) {
        MapHelpSheet({ helpOpen = false })
    }
}

/** Row opening this topic's videos and animations; hidden when there are none. */
@Composable
internal fun BoardResourcesRow(snap: LearningSnapshot, topicId: String) {
    val paperId = remember(snap.papers, topicId) { ChapterTopics.paperOf(snap.papers, topicId) }
    // Renders nothing until a resource scope is available.
    val resScope = rememberResScope(paperId, snap.papers, loadViews = true) ?: return
    val listed = remember(resScope.key, topicId) { ResourcePlacement.listed(resScope.views, topicId) }
    // The row is hidden when the topic lists no videos or animations.
    if (listed.isEmpty()) return
    MapRow(
        "এই টপিকের ভিডিও ও অ্যানিমেশন",
        Modifier.testTag("board-row-resources"),
        ResourceCopy.mapBoardM(ResourceText.n(listed.size)),
        { Icon(BlIcons.play, contentDescription = null) },
        onClick = {
            ResourceUi.show(
                ResSheet.TopicList(
                    resScope.paperId, listOf(topicId), topicTitle(resScope, topicId), "board",
                ),
            )
        },
    )
}

@Composable
internal fun BoardHero(
    hero: BoardHeroUi,
    ctaReady: Boolean,
    onAction: () -> Unit,
    onQuiet: (BoardQuiet) -> Unit,
) {
    MapHero(Modifier.testTag("board-hero")) {
        MapEyebrow(
            hero.eyebrow,
            icon = hero.icon.vector(),
            tone = if (hero.amber) MapTone.Amber else MapTone.Emerald,
        )
        MapHeroTitle(hero.title, Modifier.testTag("board-hero-title"))
        val meta = hero.meta
        if (meta != null) {
            MapMeta(meta, Modifier.testTag("board-hero-meta"))
        }
        // The CTA stays a placeholder until the no-loop read has loaded, so its label doesn't
        // change under the user's finger.
        if (ctaReady) {
            MapCta(hero.cta, onAction, testTag = "board-cta")
        } else {
            MapCtaPlaceholder()
        }
        val quiet = hero.quiet
        if (quiet != null) {
            MapLink(
                TopicBoardModel.quietLabel(quiet),
                { onQuiet(quiet) },
                testTag = when (quiet) {
                    BoardQuiet.ReadDone -> "board-read-done"
                    BoardQuiet.OtherTopic -> "board-other-topic"
                    BoardQuiet.Bank -> "board-no-loop-bank-link"
                },
            )
        }
    }
}
