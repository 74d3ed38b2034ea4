package com.ixdevia.student.spike.reader

import android.graphics.Color
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.Occurrence

private fun openPageFromTile(state: BookReaderState, p: ShelfPage) { state.goTo(p.pageId) }
private fun openPageFromRow(state: BookReaderState, p: ShelfPage) { state.goTo(p.pageId) }

/** Worked examples with a line shown on [p], as (line key, canonical question id) pairs,
 *  anchored at the example's last shown line on the page. An example with a line on a
 *  later page is left out. Only the first example per question id is kept. */
fun workedExamples(
    p: ShelfPage,
    lines: List<Line>,
): List<Pair<String, String>> {
    val order = lines.associate { it.ref to it.order }
    return p.paper.paper.bank.occurrences.values
        .filter { it.originId == "worked-example" }
        .mapNotNull { o ->
            val refs = exampleRefs(o)
            // Refs on this page that are not among the shown lines are ignored; with none left,
            // the example gets no anchor on this page.
            val local = refs.filter { it.pageId == p.pageId && it in order }
                .maxByOrNull { order.getValue(it) }
                ?: return@mapNotNull null
            // An example also reaching a page with a higher sequence is anchored there, not here.
            // A page whose stub is missing gets Int.MIN_VALUE, so it never counts as later.
            val relocated = refs.any {
                it.pageId != p.pageId &&
                    (p.paper.paper.lines.stub(it.pageId)?.sequence ?: Int.MIN_VALUE) > p.stub.sequence
            }
            if (relocated) null else local.lineKey to o.canonicalQuestionId
        }
        .distinctBy { (_, id) -> id }
}

/** Canonical ids of the worked examples in [papers] that [available] accepts; a check
 *  that throws counts as unavailable. */
fun tryableExamples(
    papers: List<LoadedPaper>,
    available: (String) -> Boolean,
): Set<String> = papers
    .flatMap { p ->
        p.paper.bank.occurrences.values
            .filter { it.originId == "worked-example" }
            .map { it.canonicalQuestionId }
    }
    .toSortedSet()
    .filter { runCatching { available(it) }.getOrDefault(false) }
    .toSet()

/** "▶ Try this" anchors: visible line key → canonical question id, first example wins. */
fun exampleLines(p: ShelfPage, lines: List<Line>): Map<String, String> {
    val shown = lines.map { it.ref }.toSet()
    // LinkedHashMap keeps anchors in the order first found; putIfAbsent keeps the first example
    // for each line key.
    val out = LinkedHashMap<String, String>()
    p.paper.paper.bank.occurrences.values.forEach { o ->
        if (o.originId != "worked-example") return@forEach
        exampleRefs(o).forEach { ref ->
            if (ref.pageId == p.pageId && ref in shown) out.putIfAbsent(ref.lineKey, o.canonicalQuestionId)
        }
    }
    return out
}

private fun exampleRefs(o: Occurrence): List<LineRef> =
    o.stem + o.stimulus +
        o.options.flatMap { it.lines } +
        o.parts.flatMap { it.lines + it.answer + it.solution } +
        o.solution + o.answer

fun paperColor(dark: Boolean): Int =
    if (dark) Color.rgb(21, 27, 39) else Color.WHITE

/** Hosts the native [BookDocumentView] for the book: binds the rendered book and the
 *  reader's tap listener on every update. The view is rebuilt whenever an image has
 *  finished loading. */
@Composable
private fun BookDocument(
    bookId: String,
    dark: Boolean,
    contents: BookShelf,
    mediaRef: String,
    onTap: (BookTap) -> Unit,
    state: BookReaderState,
) {
    val redraw = remember { mutableIntStateOf(0) }
    // The tap listener reads the latest onTap through this state, so a new lambda from the caller
    // takes effect without rebuilding the view.
    val onTapState = rememberUpdatedState(onTap)
    // Changing the key disposes the hosted view and runs the factory again, so each finished image
    // load yields a freshly built BookDocumentView; onRelease disposes the old one.
    key(redraw.intValue) {
        // lateinit lets the top-observed callback reach the view it is passed to; the callback
        // only reads it after construction.
        AndroidView(factory = { ctx ->
            lateinit var view: BookDocumentView
            view = BookDocumentView(
                context = ctx,
                resolveImage = { pageId, src -> BookMediaSource.read(contents, mediaRef, pageId, src) },
                onImageLoaded = { redraw.intValue++ },
                onTopObserved = {
                    state.interact() // any scroll counts as interaction
                    view.position { blockRef, _, chapterId ->
                        if (state.view == ReaderView.SCAN && chapterId != null) state.enterPage(chapterId)
                        if (blockRef != null) {
                            // Block refs that do not parse are skipped.
                            val ref = LineRef.parse(blockRef)
                            // The continuation only follows lines on the opened page.
                            if (ref != null && ref.pageId == state.pageId) state.setTopRef(ref)
                        }
                    }
                })
            view.open(dark)
            view
        }, modifier = Modifier.fillMaxSize().testTag("book-document"), onRelease = { it.dispose() }) {
            // Runs on every update, so a theme change recolours the paper without a rebuild.
            it.setBackgroundColor(paperColor(dark))
            it.render(bookId) { onTapState.value(it) }
        }
    }
}
