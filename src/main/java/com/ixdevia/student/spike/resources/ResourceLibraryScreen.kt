/*
 * Builds two Compose screens: a chapter's resource library and the list of downloaded videos and
 * simulations. The library reads the learning repository snapshot, resolves the chapter's topic
 * pair with ChapterTopics, builds a ResScope, and has ResourcePlacement group the views into topic
 * sections. It then filters each section with a saved pill index. Rows, the hero button and the
 * bulk row all go through ResourceUi to open pieces or show sheets. The downloads screen observes
 * the media store's entries, loads resource sets on the IO dispatcher for row titles, and records
 * a ResourceEvents.delete for each removal whose resource it can still find.
 */
package com.ixdevia.student.spike.resources

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.clean.MapHeroTitle
import com.ixdevia.student.spike.ui.icons.ResourceIcons
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.ui.ContentWidth
import com.ixdevia.student.spike.ui.clean.MapHero
import com.ixdevia.student.spike.ui.clean.MapLabel
import com.ixdevia.student.spike.ui.clean.MapTopBar
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.CleanPill
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.clean.GreyLine
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The chapter's video and animation library: a progress hero, a filter bar,
 * the resources grouped by topic, and a bulk-download row.
 */
@Composable
fun ResourceLibraryScreen(
    nav: Navigator, chapterKey: String, title: String?,
    courseTopics: List<String>,
) {
    val ctx = LocalContext.current
    // Keying remember on the context keeps the repository flow lookup from being redone on every
    // recomposition; collectAsState recomposes on each new snapshot and yields null until one
    // exists.
    val snapshot by remember(ctx) { LearningGraph.repository(ctx).snapshot }
        .collectAsState()
    // With no snapshot yet this is an empty list, so ChapterTopics sees no papers.
    val papers = snapshot?.papers.orEmpty()
    // The chapter's topic and the topics its resources are grouped by.
    val chapter = androidx.compose.runtime.remember(papers, chapterKey, courseTopics) {
        // May return null, which leaves paperId null and the sections empty.
        ChapterTopics.of(papers, chapterKey, courseTopics)
    }
    val paperId = chapter?.first
    // The scope may be null, and every later use checks for that before reading the set or views.
    val res = rememberResScope(paperId, papers)
    var filterRaw by rememberSaveable { mutableIntStateOf(0) }

    Column(
        Modifier.fillMaxSize().background(Bl.colors.canvas)
            .testTag("res-library"),
    ) {
        MapTopBar(title ?: "ভিডিও ও অ্যানিমেশন",
            onBack = remember(nav) { { nav.pop() } },
            crumbs = listOf("ভিডিও ও অ্যানিমেশন"))
        // Returning from the Column lambda here means no scroll area or content is composed while
        // loading.
        if (snapshot == null) {
            // Snapshot still loading.
            LoadingSkeleton(SkeletonKind.List); return@Column
        }
        val secs = chapter?.second.orEmpty()
        // Each section pairs a topic slug with its views; a null scope gives no sections, which
        // falls through to the empty message below.
        val sections = if (res == null) emptyList()
            else ResourcePlacement.chapter(res.views, secs)
        // Flattening keeps section order: sections (a: v1, v2) and (b: v3) give all = v1, v2, v3.
        // Progress, the continue target and the downloads use this unfiltered list.
        val all = sections.flatMap { it.second }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        ) {
        ContentWidth(modifier = Modifier.padding(16.dp, 16.dp, 16.dp, 28.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                if (res == null || all.isEmpty()) {
                    // Still loading the set, or nothing to show for this chapter.
                    GreyLine(
                        if (res?.set == null && res != null) "লোড হচ্ছে"
                        else "এই অধ্যায়ে এখনো ভিডিও বা অ্যানিমেশন নেই",
                        testTag = "res-library-none")
                    return@Column
                }

                val doneN = all.count { res.done(it) }
                // The continue target is the first piece in section order that is neither done nor
                // locked: with v1 done, v2 locked and v3 open, doneN is 1 and cont is v3.
                val cont = all.firstOrNull { !res.done(it) && !res.locked(it) }
                MapHero(
                    Modifier.testTag("res-library-hero"),
                ) { ResourceProgressContent(doneN, all, cont, res) { cont ?: all.first() } }

                // The filter bar.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    LibFilter.entries.forEachIndexed { i, f ->
                        CleanPill(f.label, i == filterRaw, f.tag) { filterRaw = i }
                    }
                }
                // Clamping keeps a restored index inside the current entries so the lookup cannot
                // go out of bounds.
                val filter = LibFilter.entries[filterRaw.coerceIn(0, LibFilter.entries.lastIndex)]

                // The filtered library, by topic.
                var shown = 0
                sections.forEach { (topicSlug, views) ->
                    val rows = views.filter { v ->
                        when (filter) {
                            LibFilter.ALL -> true
                            // Videos match on presentAs, and links are also counted as videos
                            // through their kind.
                            LibFilter.VIDEO -> v.res.presentAs == ResKind.VIDEO
                                || v.res.kind == ResKind.LINK
                            LibFilter.ANIM -> v.res.presentAs == ResKind.ANIMATION
                                || v.res.presentAs == ResKind.SIMULATION
                            // This checks only done, so locked unfinished pieces still appear
                            // under this filter.
                            LibFilter.OPEN -> !res.done(v)
                            // On the phone, or a scene or note.
                            LibFilter.PHONE -> res.onPhone(v.res)
                                || v.res.payload is ResPayload.Scene
                                || v.res.payload is ResPayload.Note
                        }
                    }
                    // A section with no matching rows is skipped entirely, label included.
                    if (rows.isEmpty()) return@forEach
                    shown += rows.size
                    // Each topic section: its label and its rows.
                    Column(Modifier.testTag("res-library-topic-$topicSlug")) {
                        // Falls back to the raw slug when topicTitle finds no title.
                        MapLabel(topicTitle(res, topicSlug) ?: topicSlug)
                        rows.forEachIndexed { i, v ->
                            // The meta names the line the piece sits next to, when known.
                            val face = res.face(v)
                            val line = res.lineSpot(v)
                            // The place comes from the refs of the piece's line spot; when either
                            // is missing, the row keeps face.meta unchanged.
                            val place = line?.let { res.place(it.refs)?.first }
                            ResRow(
                                face,
                                remember(res, v) { {
                                    // The locked check runs when the row is tapped, not when the
                                    // lambda is remembered.
                                    ResourceUi.open(res.paperId, v, "reslib", res.locked(v))
                                } },
                                i == rows.lastIndex,
                                meta = place?.let { ResourceCopy.resListRowM(it, face.meta) }
                                    ?: face.meta,
                            )
                        }
                    }
                }
                if (shown == 0) {
                    GreyLine("এই ফিল্টারে কিছু নেই", testTag = "res-library-empty")
                }

                // Bulk download of the downloadable files.
                val downloadable = downloadable(res, all)
                if (downloadable.isNotEmpty()) {
                    Column {
                    // Despite its name, this is a byte total handed to ResourceText.mb; pieces for
                    // which pickFile returns null add 0.
                    val mb = downloadable.sumOf { pickFile(res, it)?.bytes ?: 0L }
                    CleanRow("সব ভিডিও ফোনে নামাও",
                        ResourceCopy.reslibDlM(ResourceText.n(downloadable.size), ResourceText.mb(mb)),
                        trailing = { TintedIcon(path = ResourceIcons.download, desc = null) },
                        onClick = remember(res, downloadable) {
                            { ResourceUi.show(
                                ResSheet.DownloadAll(res.paperId, downloadable.map { it.id })) } },
                        noDivider = true, testTag = "res-library-dl-all",
                    )
                    GreyLine("অ্যানিমেশন আর নোট আগেই বইয়ের সাথে ফোনে আছে।")
                    }
                }
            }
        }
        }
    }
}

/** Lists the downloaded videos and simulations, with a delete-all button. */
@Composable
fun ResourceDownloadsScreen(nav: Navigator) {
    val ctx = LocalContext.current
    val media = remember(ctx) { Media.attach(ctx) }
    val entries by media.entries.collectAsState()
    // Only video and simulation entries are listed, and only they are removed by the delete-all
    // button.
    val videos = entries.filter { it.purpose == MediaPurpose.VIDEO || it.purpose == MediaPurpose.SIM }
    // Resource sets for the row titles, loaded off the main thread.
    val papers = videos.map { it.paperId }.distinct()
    // The map starts empty and is reloaded whenever the distinct paper list changes, so until the
    // IO load finishes, titles come from ResourceGraph.peek or the generic fallback.
    val snapshots by produceState(emptyMap<String, ResourceSet>(), papers) {
        value = withContext(Dispatchers.IO) { loadResourceSets(papers, ctx) }
    }
    Column(Modifier.fillMaxSize().background(Bl.colors.canvas).testTag("res-downloads")) {
    MapTopBar("নামানো ভিডিও", onBack = remember(nav) { { nav.pop() } })
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
    ) {
    ContentWidth(modifier = Modifier.padding(16.dp, 16.dp, 16.dp, 28.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        if (videos.isEmpty()) {
            GreyLine("কোনো ভিডিও নামানো নেই। অ্যানিমেশন আর নোট বইয়ের সাথেই ফোনে থাকে।",
                testTag = "res-downloads-empty")
            return@Column
        }
        Column {
            videos.forEachIndexed { i, e ->
                val set = snapshots[e.paperId] ?: ResourceGraph.peek(e.paperId)
                val row = set?.byId(e.resourceId)
                val title = row?.title
                    ?: if (e.purpose == MediaPurpose.SIM) "সিমুলেশন" else "ভিডিও"
                // Any code other than hi or lo is labelled as a simulation.
                val quality = when (e.q) {
                    "hi" -> "ভালো মান"; "lo" -> "কম মান"; else -> "সিমুলেশন"
                }
                CleanRow(title, ResourceCopy.downloadsRowM(quality, ResourceText.mb(e.bytes)),
                    trailing = {
                        // The open icon for simulations, play for video streams.
                        val rowIcon = if (e.purpose == MediaPurpose.SIM) ResourceIcons.open
                            else if (e.q == "hi" || e.q == "lo") ResourceIcons.play else null
                        if (rowIcon != null) TintedIcon(path = rowIcon, desc = null)
                        downloadRowAction(title, media, e, row)
                    },
                    noDivider = i == videos.lastIndex, testTag = "res-downloads-row")
            }
        }
        // Deleting also records the removal for every resource still known.
        CleanCta("সব মুছে ফেলো", onClick = remember(videos, media) { {
            // The total is taken from the recorded entry sizes before anything is removed and is
            // shown in the toast.
            val total = videos.sumOf { it.bytes }
            videos.forEach { e ->
                media.remove(e.sha)
                // This uses peek rather than the loaded snapshots, so an entry whose resource peek
                // cannot find is removed without a delete event.
                ResourceGraph.peek(e.paperId)?.byId(e.resourceId)
                    ?.let { ResourceEvents.delete(it, e.q, e.bytes) }
            }
            ResourceUi.say(ResourceCopy.toastsDeleted(ResourceText.mb(total)))
        } }, Modifier.fillMaxWidth(), true,
            icon = ResourceIcons.trash, testTag = "res-downloads-del-all")
        }
    }
    }
    }
}

/** The library hero: how many pieces are done, and a button to the next one [target] names. */
@Composable
private fun ResourceProgressContent(done: Int, all: List<ResView>, next: ResView?, res: ResScope, target: () -> ResView) {
    MapHeroTitle(ResourceCopy.mapMchapterM(ResourceText.n(all.size), ResourceText.n(done)))
    CleanCta(
        if (next == null) "আবার দেখো" else "পরেরটা দেখো",
        {
            // The target is evaluated at click time, so the button opens whatever piece the lambda
            // names then.
            val v = target()
            ResourceUi.open(res.paperId, v, "reslib", res.locked(v))
        },
        Modifier.fillMaxWidth(),
        testTag = "res-library-continue",
    )
}

/** A row's trailing glyph in the muted ink. */
@Composable
private fun TintedIcon(path: ImageVector, desc: String?) {
    Icon(path, desc, Modifier.size(20.dp), tint = Bl.colors.textSub)
}

/** A downloaded file's own delete button; the delete is recorded while its resource is known. */
@Composable
private fun downloadRowAction(title: String, media: MediaStore, e: MediaEntry, row: Res?) {
    BlIconButton(ResourceIcons.trash, "$title মুছে ফেলো", {
        val freed = media.remove(e.sha)
        row?.let { ResourceEvents.delete(it, e.q, e.bytes) }
        // The toast reports at least the entry's recorded size: if remove reports 0 freed bytes
        // for a 5 MB entry, the toast still shows the 5 MB.
        ResourceUi.say(ResourceCopy.toastsDeleted(ResourceText.mb(freed.coerceAtLeast(e.bytes))))
    })
}

/** The resource sets the downloads are titled from, as known on the phone. */
private fun loadResourceSets(papers: List<String>, context: Context): Map<String, ResourceSet> =
    papers.mapNotNull { id -> ResourceGraph.known(context, id)?.let { id to it } }.toMap()
