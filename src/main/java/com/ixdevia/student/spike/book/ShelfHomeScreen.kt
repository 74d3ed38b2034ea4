/*
 * Builds the Compose screens of a book shelf, one per level: a home with recently read places and
 * subjects, then a subject's papers and books, a book's chapters, and a chapter's topics. Every
 * screen renders inside CleanBody. Data comes down from ShelfUi.Ready, which carries two sources:
 * the shelf (papers, books, catalogue chapters) and a downloaded index (per-book chapters and
 * topics). Taps go back up through callbacks. cellStatus is the one status rule shared by the book
 * cells and the book screen, and it relies on runFor to find a live download. BookScreen and
 * ChapterScreen check whether the index is still pending before drawing anything, and show a
 * skeleton in that case.
 */
package com.ixdevia.student.spike.book

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.text.bnDigits
import com.ixdevia.student.spike.ui.TactileSurface
import com.ixdevia.student.spike.ui.clean.SessionParts
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.book.CleanChip
import com.ixdevia.student.spike.ui.clean.book.CleanColumn
import com.ixdevia.student.spike.ui.clean.CleanLabel
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.clean.book.CleanType
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * A paper's name without its leading subject name. A bare name is kept whole
 * rather than producing an empty label.
 */
internal fun paperShort(paper: ShelfPaper): String {
    // removePrefix strips the subject name only when the paper name starts with it; otherwise the
    // name passes through untouched apart from trim. For example, a paper "Physics 1st Paper"
    // under subject "Physics" becomes "1st Paper".
    val rest = paper.name.removePrefix(paper.subjectName).trim()
    // When the paper name equals the subject name, nothing is left after the prefix is removed, so
    // the full name is returned instead of a blank label.
    return rest.ifEmpty { paper.name }
}

/**
 * A scrolling screen body on the canvas colour, tagged for tests, whose
 * sections stack in a clean column with even spacing.
 */
@Composable
fun CleanBody(
    tag: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Bl.colors is read once here so the background uses the current theme.
    val colors = Bl.colors
    // The background is applied before verticalScroll, so the canvas colour fills the whole fixed
    // viewport and the content scrolls over it. The test tag is set last and therefore covers the
    // scrolling node.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(colors.canvas)
                .verticalScroll(rememberScrollState())
                .testTag(tag),
    ) {
        // This padding sits inside the scrolled content, so the 28dp bottom gap is seen only once
        // the user has scrolled to the end.
        CleanColumn(
            modifier = Modifier.padding(top = 16.dp, bottom = 28.dp),
        ) {
            // Each call to content() adds sections that this inner Column spaces 20dp apart, so
            // callers need no spacers between sections.
            Column(verticalArrangement = Arrangement.spacedBy(20.dp), content = { content() })
        }
    }
}

/** The shelf's home: recently read places, then the subject list. */
@Composable
fun SubjectsHome(
    s: ShelfUi.Ready,
    shortcuts: ReadingShortcutsData,
    onSubject: (ShelfSubject) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is captured during composition because the chip onClick lambdas run later,
    // outside composition, where LocalContext cannot be read.
    val recentContext = LocalContext.current
    // The "shelf-list" tag names the home screen for UI tests. The other screens use their own
    // tags.
    CleanBody("shelf-list", modifier) {
        // Recently read places above the subject list, shown only when there are any.
        if (shortcuts.recent.isNotEmpty()) {
            Column {
                CleanLabel(
                    text = "শেষ পড়া",
                    modifier = Modifier.testTag("shelf-recent-title"),
                )
                // A horizontal row of compact chips: the recent strip stays one line tall
                // no matter how many places it holds, and scrolls rather than wrapping.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(vertical = 4.dp)
                            .testTag("shelf-recent"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The position in the recent list is part of each chip's test tag. The page
                    // label is converted to Bangla digits both for the visible count and for the
                    // spoken description, so the two match.
                    shortcuts.recent.forEachIndexed { rank, shortcut ->
                        CleanChip(
                            label = ReadingShortcutsLogic.short(shortcut.title),
                            onClick = { ReadingShortcuts.open(recentContext, shortcut) },
                            count = bnDigits(shortcut.pageLabel),
                            description = ShelfCopy.openPlace(shortcut.title, bnDigits(shortcut.pageLabel)),
                            tag = "shelf-recent-$rank",
                        )
                    }
                }
            }
        }

        // The subject section always renders, even when the recent strip above it is hidden.
        Column {
            CleanLabel(
                text = "বিষয়",
                modifier = Modifier.testTag("shelf-subjects-title"),
            )
            // The index gives the 1-based number shown on the right of each row and also decides
            // which row is the last one.
            s.shelf.subjects.forEachIndexed { index, subject ->
                val books = subject.papers.sumOf { it.books.size }
                // The counts are totalled across all of a subject's papers. For example, papers
                // with 3 and 2 books, one of them on the phone, give books 5 and phone 1.
                val phone = subject.papers.sumOf { p -> p.books.count { it.onPhone } }
                // The same meta string is used as the visible subtitle and in the content
                // description, so sighted users and screen-reader users get identical counts.
                val meta = ShelfCopy.subjectMeta(subject.papers.size, books, phone)
                // Only the final row has noDivider set. With a single subject, lastIndex is 0, so
                // that one row draws no divider.
                CleanRow(
                    title = subject.name,
                    subtitle = meta,
                    trailing = {
                        Text(
                            text = bnDigits((index + 1).toString()),
                            style = CleanType.cell,
                            color = Bl.colors.textSub,
                        )
                    },
                    onClick = { onSubject(subject) },
                    noDivider = index >= s.shelf.subjects.lastIndex,
                    testTag = "shelf-subject-${subject.subjectId}",
                    modifier = Modifier.semantics { contentDescription = ShelfCopy.rowDescription(subject.name, meta) },
                )
            }
        }
    }
}

/** A book's one-line status in plain Bangla. */
fun cellStatus(
    paper: ShelfPaper,
    book: ShelfBook,
): String {
    // The download check comes first so that a book being fetched shows its progress, whatever
    // else is true of it.
    val live = paper.runFor(book.bookId)
    // The branches are tried in order, so earlier ones win. For example, a book on the phone whose
    // paper has a pending update still reads as on the phone.
    return when {
        live != null -> ShelfCopy.downloading(live.fraction)
        // Books on the phone split into two labels, depending on whether the mine flag is set.
        book.onPhone -> if (book.mine) "আমার বই" else "ফোনে আছে"
        // A pending paper update is shown ahead of the book's own size.
        paper.status is PaperStatus.UpdateAvailable -> "আগে হালনাগাদ"
        // A size is shown only for a listed book that has a positive byte count. A listed book
        // with 0 bytes, or an unlisted book, falls through to the final label.
        book.listed && book.bytesToGet > 0 -> ShelfCopy.size(book.bytesToGet)
        else -> "এখনো আসেনি"
    }
}

/** The live run currently fetching this particular book, if any. */
fun ShelfPaper.runFor(bookId: String): DownloadRun? {
    // Any status other than Downloading means there is no run for this paper's books.
    val current = status as? PaperStatus.Downloading ?: return null
    // A Downloading status may carry no run yet, and that case also yields null.
    val run = current.run ?: return null
    // A run belongs to the whole paper, so it is returned only when one of its parts is for this
    // book. Other books in the same paper therefore keep their normal status while a sibling
    // downloads.
    return run.takeIf { run.parts.any { it.entry.identity.bookId == bookId } }
}

// ── paper → books ────────────────────────────────────────────────────────

/** Subject → its papers, each a labelled band with its books as rows below. */
@Composable
fun SubjectScreen(
    subject: ShelfSubject,
    refresh: Any?,
    onPaper: (ShelfPaper) -> Unit,
    onBook: (ShelfPaper, ShelfBook) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each paper becomes its own section, and CleanBody spaces the sections apart.
    CleanBody("shelf-subject", modifier) {
        // Papers appear in the order given by subject.papers, and their books appear in the order
        // of paper.books.
        subject.papers.forEach { paper ->
            Column {
                // The paper's name with a details action that opens the paper.
                CleanRow(
                    title = paper.name,
                    trailing = { CleanLabel("বিস্তারিত") },
                    onClick = { onPaper(paper) },
                    noDivider = true,
                    testTag = "paper-open-${paper.paperId}",
                    modifier = Modifier.semantics { contentDescription = ShelfCopy.paperDetailsDescription(paper.name) },
                )

                // A 4dp gap separates the paper header row from its first book cell.
                Spacer(Modifier.height(4.dp))

                // Books stack one per row, each a wide tap target.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The callback receives both the paper and the book, because a book is only
                    // looked up within its paper.
                    paper.books.forEach { book ->
                        BookCell(
                            paper = paper,
                            book = book,
                            refresh = refresh,
                            onClick = { onBook(paper, book) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
}

/**
 * One book on the shelf: a wide tappable panel with its cover, title, writer,
 * badges and status line.
 */
@Composable
private fun BookCell(
    paper: ShelfPaper,
    book: ShelfBook,
    refresh: Any?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Bl.colors
    // The status is computed once and used twice, in the spoken description and in the visible
    // status text, so the two always agree.
    val status = cellStatus(paper, book)
    // The panel takes its quieter colours from SessionParts, built from the current theme colours.
    val panelColors = SessionParts.quietColors(colors)

    // The whole panel is the tap target, at least 88dp tall, and onClick is passed straight
    // through.
    TactileSurface(
        onClick = onClick,
        colors = panelColors,
        modifier = modifier
            .semantics(mergeDescendants = true) {
                // Descendants are merged, so a screen reader announces the whole cell as this
                // single description. This is why the inner icons have null descriptions.
                contentDescription = ShelfCopy.cellDescription(book.title, book.writer, status)
            }
            .testTag("book-row-${book.bookId}"),
        radius = 14.dp,
        minHeight = 88.dp,
        contentPadding = PaddingValues(12.dp),
        depth = 3.dp,
    ) {
        // The row is laid out as cover, then text, then chevron, all centred vertically with 12dp
        // between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // refresh is passed to the cover unchanged, and the cover has a fixed 52dp width.
            ShelfCover(
                book = book,
                paper = paper,
                modifier = Modifier.width(52.dp),
                small = false,
                refresh = refresh,
            )

            // weight(1f) gives the text column all the width left between the cover and the
            // chevron, so long titles wrap or ellipsize instead of pushing the chevron away.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The title is capped at three lines and ends in an ellipsis past that.
                Text(
                    text = book.title,
                    style = CleanType.cell,
                    color = colors.textMain,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )

                // The writer line shows only when some author is named.
                if (book.authors.any { it.isNotBlank() }) {
                    // The writer line appears only when the book's author list has at least one
                    // non-blank entry. The writer string itself is not checked.
                    Text(
                        text = book.writer,
                        style = Bl.type.small,
                        color = colors.textSub,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A book on the phone shows badges. Otherwise the download icon appears under
                    // the same conditions as the size branch of cellStatus. During a live run, the
                    // icon can therefore appear beside the progress text.
                    when {
                        // Because this branch requires onPhone, the check badge always appears
                        // here, and the heart appears only when the book is mine.
                        book.onPhone -> BookBadges(book)

                        // The download mark shows only for a listed book with bytes to
                        // fetch and no pending paper update.
                        !book.listed || book.bytesToGet <= 0L || paper.status is PaperStatus.UpdateAvailable -> {}
                        else ->
                            Icon(
                                BlIcons.download,
                                contentDescription = null,
                                tint = colors.textSub,
                                modifier = Modifier.size(16.dp),
                            )
                    }

                    // The status text carries a per-book tag so tests can read the line that
                    // cellStatus produced.
                    Text(
                        text = status,
                        style = Bl.type.small,
                        color = colors.textSub,
                        modifier = Modifier.testTag("book-status-${book.bookId}"),
                    )
                }
            }

            // The trailing chevron is decorative. The merged description above already covers the
            // whole cell.
            Icon(
                BlIcons.chevronRight,
                contentDescription = null,
                tint = colors.textSub,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/** Small round emerald and sky status marks for a book. */
@Composable
fun BookBadges(book: ShelfBook) {
    // Either badge, both badges or neither may render, each as a 24dp circle around a 16dp icon.
    val colors = Bl.colors
    // The heart badge depends only on the mine flag.
    if (book.mine) {
        // "Mine": a heart on emerald.
        Box(
            modifier =
                Modifier
                    .size(24.dp)
                    .background(colors.emeraldSoft, CircleShape)
                    .testTag("book-mine-${book.bookId}"),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                BlIcons.bookHeart,
                contentDescription = null,
                tint = colors.emeraldInk,
                modifier = Modifier.size(16.dp),
            )
        }
    }
    // The check badge depends only on the onPhone flag.
    if (book.onPhone) {
        // "On the phone": a check on sky.
        Box(
            modifier =
                Modifier
                    .size(24.dp)
                    .background(colors.skySoft, CircleShape)
                    .testTag("book-onphone-${book.bookId}"),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                BlIcons.check,
                contentDescription = null,
                tint = colors.skyInk,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}

// ── book → chapters ──────────────────────────────────────────────────────

/**
 * Book → its chapters. Once the book is on the phone its chapters come from the
 * downloaded index; otherwise the paper's catalogue chapters show as not yet
 * arrived.
 */
@Composable
fun BookScreen(
    s: ShelfUi.Ready,
    level: ShelfLevel.Book,
    onChapter: (String) -> Unit,
    onDownload: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // If the paper is missing from the shelf, the screen returns without drawing anything.
    val paper = s.shelf.paper(level.paperId) ?: return
    // The same applies when the book is not found within that paper.
    val book = paper.book(level.bookId) ?: return

    // The index is a separate source from the shelf and is matched by paperId, so it may not
    // contain this paper yet.
    val shelfPaper = s.index.papers.firstOrNull { it.paperId == paper.paperId }
    // chapters is null when the index lacks the paper or the book. It decides between the index
    // list and the catalogue list below.
    val chapters = shelfPaper?.books?.get(book.bookId)?.chapters
    // Read-before-ready: if the book is on the phone but its downloaded index
    // has not caught up, show one quiet skeleton over the would-be list rather
    // than the empty "এখনো আসেনি" state.
    if (book.onPhone && chapters == null && s.index.pending) {
        // The skeleton shows only when all three conditions hold. If the index has finished and
        // still has no chapters, the screen falls through to the catalogue list.
        LoadingSkeleton(
            kind = SkeletonKind.List,
            modifier = modifier.testTag("shelf-book-loading"),
        )
        // Returning here keeps CleanBody and its content out of the loading state.
        return
    }
    CleanBody("shelf-book", modifier) {
        // While the book is not on the phone: its status line and a get action,
        // enabled only when there is something to fetch.
        if (!book.onPhone) {
            // This block appears only while the book is not on the phone.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The status line uses cellStatus, the same rule the shelf cells use, so both
                // screens describe the book the same way.
                Text(
                    text = cellStatus(paper, book),
                    style = Bl.type.small,
                    color = Bl.colors.textSub,
                )
                // The button is enabled for a listed book that has bytes to fetch or whose paper
                // has a pending update. For example, a listed book with 0 bytes and an update
                // available is enabled; an unlisted book never is.
                CleanCta(
                    text = "ফোনে নামাও",
                    onClick = onDownload,
                    modifier = Modifier.fillMaxWidth(),
                    icon = BlIcons.download,
                    enabled = book.listed && (book.bytesToGet > 0L || paper.status is PaperStatus.UpdateAvailable),
                    testTag = "book-get-${book.bookId}",
                )
            }
        }

        Column {
            // The chapter section is headed by the paper's name, not the book's title.
            CleanLabel(paper.name, Modifier.testTag("book-chapters-title"))
            // Index chapters are used only for a book on the phone. In every other case the
            // paper's catalogue chapters are listed, all disabled.
            if (chapters != null && book.onPhone) {
                // The index gives the position used only to detect the last row.
                chapters.forEachIndexed { index, chapter ->
                    val range =
                        if (chapter.first != null && chapter.last != null) {
                            // A page span is built only when both ends are known. Otherwise the
                            // subtitle has no range.
                            ShelfCopy.pageSpan(chapter.first, chapter.last)
                        } else {
                            null
                        }
                    // The shown number comes from the chapter's own order, not its position, so
                    // gaps in the ordering stay visible.
                    val number = bnDigits(chapter.order.toString())
                    // Only the final chapter omits its divider.
                    val last = index == chapters.lastIndex
                    // A chapter with no read target renders as a disabled row, with the same "not
                    // yet arrived" wording as the catalogue chapters.
                    if (chapter.read == null) {
                        // A chapter with nothing to open yet.
                        CleanRow(
                            title = chapter.title,
                            subtitle = "এই অধ্যায় এখনো আসেনি",
                            trailing = {
                                Text(
                                    text = number,
                                    style = CleanType.cell,
                                    color = Bl.colors.textSub,
                                )
                            },
                            isDisabled = true,
                            noDivider = last,
                            testTag = "home-chapter-${chapter.topicId}",
                            modifier = Modifier.semantics {
                                // The description is given the spoken chapter number, then the
                                // title, then the not-yet-arrived note.
                                contentDescription = ShelfCopy.rowDescription(
                                    ShelfCopy.chapterSpoken(chapter.order),
                                    chapter.title,
                                    "এই অধ্যায় এখনো আসেনি",
                                )
                            },
                        )
                    } else {
                        // An openable chapter passes its topicId to onChapter, and its number is
                        // drawn in the main text colour instead of the subdued one.
                        CleanRow(
                            title = chapter.title,
                            subtitle = ShelfCopy.chapterMeta(chapter.topics, range),
                            trailing = {
                                Text(
                                    text = number,
                                    style = CleanType.cell,
                                    color = Bl.colors.textMain,
                                )
                            },
                            onClick = { onChapter(chapter.topicId) },
                            noDivider = last,
                            testTag = "home-chapter-${chapter.topicId}",
                            modifier = Modifier.semantics {
                                // A null span is passed when either page end is missing.
                                contentDescription = ShelfCopy.rowDescription(
                                    ShelfCopy.chapterSpoken(chapter.order),
                                    chapter.title,
                                    ShelfCopy.count(chapter.topics) + " টপিক",
                                    if (chapter.first != null && chapter.last != null) {
                                        ShelfCopy.spokenSpan(chapter.first, chapter.last)
                                    } else {
                                        null
                                    },
                                )
                            },
                        )
                    }
                }
            } else {
                // Catalogue chapters are always disabled and keep the default semantics from
                // CleanRow, with no custom description.
                paper.chapters.forEachIndexed { index, chapter ->
                    CleanRow(
                        title = chapter.title,
                        subtitle = "এই অধ্যায় এখনো আসেনি",
                        trailing = {
                            Text(
                                text = bnDigits(chapter.order.toString()),
                                style = CleanType.cell,
                                color = Bl.colors.textSub,
                            )
                        },
                        isDisabled = true,
                        noDivider = index >= paper.chapters.lastIndex,
                        testTag = "home-chapter-${chapter.topicId}",
                    )
                }
            }
        }

        // Removing the book from the phone sits below the chapter list.
        if (book.onPhone) {
            // The removal section appears only for a book on the phone, which is the mirror of the
            // get action above.
            Column {
                CleanLabel("ফোনে জায়গা", Modifier.testTag("book-space-title"))
                // onRemove is passed straight through, and the delete icon is decorative.
                CleanRow(
                    title = "এই বই ফোন থেকে সরাও",
                    onClick = onRemove,
                    trailing = {
                        Icon(
                            BlIcons.Delete,
                            contentDescription = null,
                            tint = Bl.colors.textSub,
                        )
                    },
                    noDivider = true,
                    testTag = "book-remove-${book.bookId}",
                )
            }
        }
    }
}

// ── chapter → topics ─────────────────────────────────────────────────────

/** Chapter → its topics; a tap on one opens it in the reader. */
@Composable
fun ChapterScreen(
    s: ShelfUi.Ready,
    level: ShelfLevel.Chapter,
    shortcuts: ReadingShortcutsData,
    onTopic: (HomeRead) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Topics and the chapter's own row come from the downloaded index.
    val shelfPaper = s.index.papers.firstOrNull { it.paperId == level.paperId }
    // Read-before-ready: the downloaded index is still warming, so show one
    // quiet skeleton instead of a brief "no topics" state.
    if (s.index.pending) {
        // Unlike BookScreen, this screen shows the skeleton whenever the index is pending,
        // whatever the book's state.
        LoadingSkeleton(
            kind = SkeletonKind.List,
            modifier = modifier.testTag("shelf-chapter-loading"),
        )
        // Nothing below runs while the index is pending.
        return
    }
    // A missing paper or book in the index yields an empty topic list, which then shows the
    // no-topics message.
    val topics = shelfPaper?.books?.get(level.bookId)?.topics ?: emptyList()
    // Topics are kept only when their chapterId equals the chapter being shown, and they stay in
    // the index's order.
    val topicsHere = topics.filter { it.chapterId == level.chapterId }
    // The chapter's own row is found by matching its topicId against level.chapterId, so in the
    // index chapters are keyed by topicId.
    val wbsChapter =
        shelfPaper?.books?.get(level.bookId)?.chapters
            ?.firstOrNull { it.topicId == level.chapterId }
    // The whole-chapter row, if present, comes before the topic list.
    CleanBody("shelf-chapter", modifier) {
        // A row that reads the whole chapter, when the chapter offers one.
        wbsChapter?.takeIf { it.wholeChapter }?.read?.let { read ->
            Column {
                // This row appears only when the chapter is marked wholeChapter and also has a
                // read target. Tapping it sends that read to onTopic.
                CleanRow(
                    title = "পুরো অধ্যায় পড়ো",
                    subtitle =
                        if (wbsChapter.first != null && wbsChapter.last != null) {
                            ShelfCopy.pageSpan(wbsChapter.first, wbsChapter.last)
                        } else {
                            null
                        },
                    trailing = {
                        Icon(
                            BlIcons.Book,
                            contentDescription = null,
                            tint = Bl.colors.textSub,
                        )
                    },
                    onClick = { onTopic(read) },
                    noDivider = true,
                    testTag = "home-chapter-whole",
                    modifier = Modifier.semantics {
                        // The spoken span is added only when both page ends are known.
                        contentDescription = ShelfCopy.rowDescription(
                            "পুরো অধ্যায় পড়ো",
                            if (wbsChapter.first != null && wbsChapter.last != null) {
                                ShelfCopy.spokenSpan(wbsChapter.first, wbsChapter.last)
                            } else {
                                null
                            },
                        )
                    },
                )
            }
        }

        Column {
            CleanLabel(
                text = "টপিক",
                modifier = Modifier.testTag("chapter-topics-title"),
            )
            // The message is shown when nothing matched. The loop below then draws no rows.
            if (topicsHere.isEmpty()) {
                Text(
                    "এই অধ্যায়ের টপিক এখনো আসেনি",
                    style = CleanType.meta,
                    color = Bl.colors.textSub,
                    modifier =
                        Modifier
                            .heightIn(min = 44.dp)
                            .padding(vertical = 10.dp)
                            .testTag("home-topics-none"),
                )
            }
            // The row number combines the chapter order with the topic order, both visually and in
            // the spoken form.
            topicsHere.forEachIndexed { index, topic ->
                val rowNo = ShelfCopy.topicNumber(topic.chapterOrder, topic.order)
                // read decides whether the row can be opened.
                val read = topic.read
                // The range is built only when both page ends are known.
                val range =
                    if (topic.first != null && topic.last != null) {
                        ShelfCopy.pageSpan(topic.first, topic.last)
                    } else {
                        null
                    }
                // The last row is measured against the filtered list, not all of the book's
                // topics.
                val last = index == topicsHere.lastIndex
                // spokenNo is the spoken form of the row number and is used in both branches.
                val spokenNo = ShelfCopy.topicSpoken(topic.chapterOrder, topic.order)
                // A topic without a read target renders as disabled.
                if (read == null) {
                    CleanRow(
                        title = topic.titleBn,
                        subtitle = "এই টপিক এখনো আসেনি",
                        trailing = {
                            Text(
                                text = rowNo,
                                style = CleanType.cell,
                                color = Bl.colors.textSub,
                            )
                        },
                        isDisabled = true,
                        noDivider = last,
                        testTag = "home-topic-${topic.topicId}",
                        modifier = Modifier.semantics {
                            // The spoken description is given the number, title and
                            // not-yet-arrived note.
                            contentDescription = ShelfCopy.rowDescription(
                                spokenNo,
                                topic.titleBn,
                                "এই টপিক এখনো আসেনি",
                            )
                        },
                    )
                } else {
                    // Progress compares the topic's pages with the pages read in shortcuts. An
                    // unknown percent becomes 0.
                    val percent = ReadProgress.percent(topic.pages, shortcuts.readPages) ?: 0
                    // The subtitle combines the page range with the percent.
                    CleanRow(
                        title = topic.titleBn,
                        subtitle = ShelfCopy.topicMeta(range, percent),
                        trailing = {
                            Text(
                                text = rowNo,
                                style = CleanType.cell,
                                color = Bl.colors.textMain,
                            )
                        },
                        onClick = { onTopic(read) },
                        noDivider = last,
                        testTag = "home-topic-${topic.topicId}",
                        modifier = Modifier.semantics {
                            // The spoken description includes the number, title and span.
                            contentDescription = ShelfCopy.rowDescription(
                                spokenNo,
                                topic.titleBn,
                                if (topic.first != null && topic.last != null) {
                                    ShelfCopy.spokenSpan(topic.first, topic.last)
                                } else {
                                    null
                                },
                                if (percent > 0) ShelfCopy.read(percent) else "শুরু হয়নি",
                            )
                        },
                    )
                }
            }
        }
    }
}
