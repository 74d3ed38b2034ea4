package com.ixdevia.student.spike.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.FrostedTopBar
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.icons.PlainShapes
import com.ixdevia.student.spike.ui.icons.solid
import com.ixdevia.student.spike.ui.state.EmptyState
import com.ixdevia.student.spike.ui.state.StateAction
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.delay

/** How long a reader notice stays up. */
private const val NOTICE_MS = 3_500L

/**
 * The reader's top bar: back, the title, the switch to the other view when [view] is given
 * (both views exist on this page), the videobook chip when there is one, and "more".
 */
@Composable
internal fun ReaderTopBar(
    title: String,
    onBack: () -> Unit,
    onMore: () -> Unit,
    view: ReaderView?,
    onView: (ReaderView) -> Unit,
    videobook: ReaderVideobook?,
) {
    FrostedTopBar(
        title = title,
        onBack = onBack,
        modifier = Modifier.testTag("reader-top-bar"),
        actions = {
            if (view != null) {
                val other = if (view == ReaderView.TEXT) ReaderView.SCAN else ReaderView.TEXT
                ReaderBarChip(
                    if (other == ReaderView.SCAN) BookReaderCopy.SHOW_SCAN else BookReaderCopy.SHOW_TEXT,
                    null,
                    "reader-view-${other.code}",
                ) { onView(other) }
            }
            if (videobook != null) {
                ReaderBarChip(videobook.label, videobook.description, "reader-videobook") { videobook.open("top") }
            }
            BlIconButton(BookReaderIcons.more, "আরও", onMore, Modifier.testTag("reader-more"))
        },
    )
}

@Composable
private fun ReaderBarChip(label: String, description: String?, tag: String, onClick: () -> Unit) {
    val c = Bl.colors
    Box(
        Modifier
            .heightIn(min = 36.dp)
            .background(c.innerBox, RoundedCornerShape(18.dp))
            .border(1.dp, c.innerBorder, RoundedCornerShape(18.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .then(if (description != null) Modifier.semantics { contentDescription = description } else Modifier)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = Bl.type.small, color = c.textMain, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * The banner over an opened bookmark or resume point whose lines moved: what happened, and for
 * changed text a way to the old place (while it still exists) and to the new one.
 */
@Composable
internal fun AnchorBannerCard(
    banner: BannerState,
    onOld: () -> Unit,
    onNew: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = Bl.colors
    Column(
        Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .background(c.amberSoft, RoundedCornerShape(14.dp))
            .padding(14.dp)
            .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite }
            .testTag("reader-anchor-banner"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                ReaderAnchors.bannerText(banner.banner),
                Modifier.weight(1f),
                style = Bl.type.label,
                color = c.amberInk,
                fontWeight = FontWeight.Bold,
            )
            BlIconButton(BlIcons.x, BookReaderCopy.CLOSE, onDismiss, Modifier.testTag("reader-anchor-banner-close"))
        }
        if (banner.banner == AnchorBanner.CHANGED) {
            Text(BookReaderCopy.CHANGED_BODY, style = Bl.type.small, color = c.textMain)
            if (banner.oldGone) {
                Text(BookReaderCopy.OLD_GONE, style = Bl.type.small, color = c.textSub)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!banner.oldGone) {
                    CleanCta(BookReaderCopy.OLD_TEXT, onOld, Modifier.weight(1f), quiet = true, small = true, testTag = "reader-anchor-old")
                }
                CleanCta(BookReaderCopy.NEW_TEXT, onNew, Modifier.weight(1f), small = true, testTag = "reader-anchor-new")
            }
        }
    }
}

/** No page to show: nothing on this phone opens here. */
@Composable
internal fun NotFoundCard() {
    EmptyState(
        icon = BlIcons.bookOpen,
        title = BookReaderCopy.NO_CONTENT_TITLE,
        body = BookReaderCopy.NO_CONTENT_BODY,
        modifier = Modifier.fillMaxSize().testTag("reader-not-found"),
    )
}

/** The book's rights window has closed: its text is no longer shown. */
@Composable
internal fun ExpiredCard() {
    EmptyState(
        icon = BlIcons.clock,
        title = BookReaderCopy.EXPIRED_TITLE,
        body = BookReaderCopy.EXPIRED,
        modifier = Modifier.fillMaxSize().testTag("reader-expired"),
    )
}

/** The book may be cited but its text may not be shown. */
@Composable
internal fun ReferenceOnlyCard(book: String, pageLabel: String) {
    EmptyState(
        icon = BlIcons.eyeOff,
        title = BookReaderCopy.REFERENCE_ONLY_TITLE,
        body = BookReaderCopy.referenceOnly(book, pageLabel),
        modifier = Modifier.fillMaxSize().testTag("reader-reference-only"),
    )
}

/** The page is known but its text is not on this phone; [onShelf] leads to the book shelf. */
@Composable
internal fun StubCard(book: String, pageLabel: String, onShelf: () -> Unit) {
    EmptyState(
        icon = BlIcons.download,
        title = BookReaderCopy.STUB_TITLE,
        body = BookReaderCopy.stub(book, pageLabel),
        action = StateAction(BookReaderCopy.STUB_DOWNLOAD, onShelf, "reader-stub-shelf"),
        modifier = Modifier.fillMaxSize().testTag("reader-stub"),
    )
}

/** The page label, with previous and next when the reader is on single pages. */
@Composable
internal fun ReaderPageChip(
    label: String,
    onPrevious: (() -> Unit)?,
    onNext: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val c = Bl.colors
    Row(
        modifier
            .background(c.glassNav, RoundedCornerShape(20.dp))
            .border(1.dp, c.glassBorder, RoundedCornerShape(20.dp))
            .padding(horizontal = 4.dp)
            .testTag("reader-page-chip"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onPrevious != null) {
            BlIconButton(BlIcons.chevronLeft, BookReaderCopy.PREV, onPrevious, Modifier.testTag("reader-page-prev"))
        }
        Text(
            BookReaderCopy.page(label),
            Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
            style = Bl.type.small,
            color = c.textMain,
            fontWeight = FontWeight.Bold,
        )
        if (onNext != null) {
            BlIconButton(BlIcons.chevronRight, BookReaderCopy.NEXT, onNext, Modifier.testTag("reader-page-next"))
        }
    }
}

/** The floating notice set by [BookReaderState.say]; each new [serial] shows it again for a while. */
@Composable
internal fun ReaderNotice(notice: String?, serial: Int, modifier: Modifier = Modifier, onDone: () -> Unit) {
    if (notice == null) return
    LaunchedEffect(serial) {
        delay(NOTICE_MS)
        onDone()
    }
    val c = Bl.colors
    Text(
        notice,
        modifier
            .padding(16.dp)
            .background(c.textMain, RoundedCornerShape(14.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .testTag("reader-notice"),
        style = Bl.type.small,
        color = c.card,
    )
}

/** The trailing arrow of a row that leads somewhere. */
@Composable
fun CleanArrow() {
    Icon(BlIcons.chevronRight, null, Modifier.size(18.dp), tint = Bl.colors.textSub)
}

/** The mic of the line-voice header; filled while [listening]. */
@Composable
internal fun MicCircle(listening: Boolean) {
    val c = Bl.colors
    Box(
        Modifier
            .size(40.dp)
            .background(if (listening) c.emerald else c.innerBox, CircleShape)
            .border(1.dp, if (listening) c.emeraldLip else c.innerBorder, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(BlIcons.Mic, null, Modifier.size(20.dp), tint = if (listening) c.onEmerald else c.textMain)
    }
}

/** [text] with every case-insensitive occurrence of the query's words marked in [mark]. */
fun highlightQuery(text: String, q: String, mark: Color): AnnotatedString {
    val words = q.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    val marked = BooleanArray(text.length)
    for (w in words) {
        var at = text.indexOf(w, ignoreCase = true)
        while (at >= 0) {
            for (i in at until at + w.length) marked[i] = true
            at = text.indexOf(w, at + w.length, ignoreCase = true)
        }
    }
    return buildAnnotatedString {
        var i = 0
        while (i < text.length) {
            val on = marked[i]
            var j = i
            while (j < text.length && marked[j] == on) j++
            if (on) {
                pushStyle(SpanStyle(background = mark))
                append(text.substring(i, j))
                pop()
            } else {
                append(text.substring(i, j))
            }
            i = j
        }
    }
}

/** The reader's own icons. The art is missing, so each is one plain placeholder shape, as in the kit. */
object BookReaderIcons {
    val bookmark: ImageVector = solid("bookmark", PlainShapes.tall)

    // The same mark under its other name; the JVM name keeps the two getters apart.
    @get:JvmName("getBookmarkMark")
    val Bookmark: ImageVector get() = bookmark
    val Trash: ImageVector = solid("trash", PlainShapes.bar)
    val history: ImageVector = solid("history", PlainShapes.ring)
    val layers: ImageVector = solid("layers", PlainShapes.square)
    val library: ImageVector = solid("library", PlainShapes.wide)
    val messageCircle: ImageVector = solid("messageCircle", PlainShapes.dot)
    val more: ImageVector = solid("more", PlainShapes.down)
}
