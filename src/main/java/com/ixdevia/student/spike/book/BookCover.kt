package com.ixdevia.student.spike.book

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.delivery.CoverRef
import com.ixdevia.student.spike.delivery.CoverStore
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * Draws a book's cover.
 *
 * A [BlIcons.BookOpen] placeholder is always drawn; with a [CoverRef] the real
 * cover is loaded and drawn over it once decoded.
 */
@Composable
fun BookCover(
    title: String,
    writer: String,
    bookId: String,
    cover: CoverRef?,
    modifier: Modifier = Modifier,
    paperBookIds: List<String> = emptyList(),
    small: Boolean = false,
    refresh: Any? = null,
) {
    val colors = Bl.colors
    val context = LocalContext.current
    val shape = RoundedCornerShape(if (small) 10.dp else 12.dp)
    // The cover is decorative, so it is hidden from accessibility services.
    BoxWithConstraints(
        modifier = modifier
            .aspectRatio(0.75f)
            .clip(shape)
            .background(colors.emeraldSoft)
            .border(1.dp, colors.cardBorder, shape)
            .clearAndSetSemantics { }
            .testTag("cover-$bookId"),
    ) {
        // The pixel width keys the request below, so a size change decodes the cover again.
        val widthPx = with(LocalDensity.current) { maxWidth.roundToPx() }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Drawn first, so a loaded cover covers it.
            Icon(BlIcons.bookOpen, null, Modifier.size(if (small) 24.dp else 28.dp), tint = colors.emeraldInk)
        }
        // Decode at the width it draws.
        if (cover != null) {
            // The request reruns when the cover's hash, the drawn width or `refresh` changes.
            val bitmap by produceState<ImageBitmap?>(null, cover.sha256, widthPx, refresh) {
                // A null result from the store leaves the value null, so only the placeholder
                // stays visible.
                value = CoverStore.get(context).bitmap(cover, widthPx)?.asImageBitmap()
            }
            // Until a bitmap arrives, nothing is drawn over the placeholder.
            bitmap?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("cover-image-$bookId"),
                )
            }
        }
    }
}

/**
 * The name a book goes by: its writer when it has any non-blank author.
 * Otherwise, when the title starts with the paper's name, what the title adds
 * after it (without surrounding parentheses); failing that, the whole title.
 */
fun bookName(book: ShelfBook, paperName: String?): String {
    // One non-blank author is enough to use the writer, even if others are blank.
    if (book.authors.any { it.isNotBlank() }) return book.writer
    val title = book.title.trim()
    // With paper "Physics" and title "Physics (Smith)", the peeled name is "Smith". A null or
    // blank paper name never peels anything.
    val paper = paperName?.trim().orEmpty()
    // Only peel a prefix the title actually has.
    val professor = paper.takeIf { it.isNotEmpty() && title.startsWith(it) }
        ?.let { title.removePrefix(it).trim().removePrefix("(").removeSuffix(")").trim() }
        .orEmpty()
    // A title equal to the paper name peels down to "", so the whole title is returned instead.
    return professor.ifEmpty { title }
}

/**
 * A short name for the book: the [shortWriter] when it has any non-blank author,
 * else its [bookName].
 */
fun shortName(book: ShelfBook, paperName: String?) =
    if (book.authors.any { it.isNotBlank() }) shortWriter(book) else bookName(book, paperName)

/**
 * A surname for the book: the last word of its first author, or the book's
 * title when there is none.
 */
fun shortWriter(book: ShelfBook): String {
    val author = book.authors.firstOrNull()?.trim()
    if (author != null) {
        // Splitting on single spaces can leave empty pieces, so the last non-blank one is taken:
        // "Ada  Lovelace" gives "Lovelace". A blank first author trims to "", finds no surname and
        // falls back to the title.
        val surname = author.split(' ').lastOrNull { it.isNotBlank() }
        if (surname != null) return surname
    }
    return book.title
}

/**
 * Draws a [ShelfBook] as a [BookCover], passing the ids of its paper's books.
 */
@Composable
fun ShelfCover(
    book: ShelfBook,
    paper: ShelfPaper?,
    modifier: Modifier = Modifier,
    small: Boolean = false,
    refresh: Any? = null,
) = BookCover(
    title = book.title,
    writer = shortWriter(book),
    bookId = book.bookId,
    cover = book.cover,
    modifier = modifier,
    paperBookIds = paper?.books?.map { it.bookId } ?: emptyList(),
    small = small,
    refresh = refresh,
)
