package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.Run
import com.ixdevia.student.spike.learn.text.bnCanon
import com.ixdevia.student.spike.learn.text.bnDigits
import com.ixdevia.student.spike.ui.card.MathText

/** The quote a thread opens on, built from the papers. Null when the passage cannot be found. */
fun quoteOf(
    papers: List<LoadedPaper>,
    key: AskThreadKey,
    about: List<LineRef>,
    topicId: String?,
): AskQuote? {
    if (papers.isEmpty()) return null
    val shelf = AskShelf(papers)

    // Any exception while building the quote gives null, the same result as a missing passage.
    return runCatching {
        when (key) {
            is AskThreadKey.Line -> {
                // A string that is no longer a ref, or that points at nothing, is dropped.
                val refs = key.refs.mapNotNull { LineRef.parse(it) }.filter { shelf.line(it) != null }
                if (refs.isEmpty()) return null

                val first = refs.first()
                val (paper, stub) = shelf.stub(first.pageId) ?: return null
                val bookTitle = paper.paper.books[stub.bookId]?.title
                val page = shelf.page(first.pageId)?.second
                val sorted = page?.lines?.sortedBy { it.order }.orEmpty()
                val lines = sorted.filter { it.unit != "heading" }
                val at = lines.indexOfFirst { it.ref == first }
                val why = shelf.line(first)

                var headline = AskThreadCopy.quoteLine(
                    bookTitle = bookTitle,
                    pageLabel = stub.printedLabel,
                    lineNumber = if (at >= 0) at + 1 else null,
                )
                // An equation is named as a formula rather than by its line number.
                if (why?.unit == "equation") {
                    // This matches only when the headline ends in that word plus Bengali digits.
                    // Without a line number the headline stays unchanged.
                    headline = headline.replace(Regex("লাইন [০-৯]+$"), "সূত্র")
                }

                val block = quoteText(papers, refs, max = 240)

                // One line either side of the whole block, taken from the same page.
                val i0 = sorted.indexOfFirst { it.ref == first }
                // Only refs on the first ref's page are found in sorted, so "after" follows the
                // last of those. With no page, both indexes are -1 and neither neighbour exists.
                val i9 = sorted.indexOfLast { it.ref in refs }
                // Neighbours come from sorted, which includes headings, so a heading can appear as
                // context.
                val before = sorted.getOrNull(i0 - 1)?.let { quoteText(listOf(it), max = 200) }
                val after = sorted.getOrNull(i9 + 1)?.let { quoteText(listOf(it), max = 200) }

                AskQuote(
                    headline = headline,
                    block = block,
                    before = before,
                    after = after,
                    lineId = first.value,
                )
            }

            is AskThreadKey.Topic -> {
                // The key's own topic wins over the caller's.
                val topic = key.topicId ?: topicId ?: return null
                val paper = papers.firstOrNull { it.paper.topicMap.node(topic) != null }
                    ?: return null
                val node = paper.paper.topicMap.node(topic)
                val titleBn = node?.titleBn
                // Without a book on the key, the first book in the map's order is used.
                val bookId = key.bookId ?: paper.paper.books.keys.firstOrNull()

                // The topic, its children, and theirs.
                val scope = buildSet {
                    add(topic)
                    for (child in paper.paper.topicMap.children(topic)) {
                        add(child.topicId)
                        for (grand in paper.paper.topicMap.children(child.topicId)) add(grand.topicId)
                    }
                }

                val spans = paper.index.sections.filter {
                    it.subtopicId in scope && (bookId == null || it.chapter.bookId == bookId)
                }
                val pageIds = (spans.map { it.from.pageId } + spans.map { it.to.pageId })
                val stubs = pageIds.mapNotNull { shelf.stub(it)?.second }
                    // Document order, so the range runs from the first page to the last.
                    .sortedBy { it.sequence }
                    .map { it.printedLabel }

                // A single page label is used when both ends match. The word joiners keep the
                // dashed range from wrapping.
                val pages = when {
                    stubs.isEmpty() -> null
                    stubs.first() == stubs.last() -> stubs.first()
                    else -> "${stubs.first()}\u2060\u2013\u2060${stubs.last()}"
                }
                val headline = buildString {
                    append("টপিক")
                    if (pages != null) append(" · ${AskThreadCopy.page(pages)}")
                }

                AskQuote(
                    headline = headline,
                    block = AskThreadCopy.topicText(titleBn, bookId?.let { paper.paper.books[it]?.title }),
                    italic = true,
                )
                // A topic with no title is nothing to open on.
                .takeIf { titleBn != null }
            }

            is AskThreadKey.Question -> {
                // A question thread quotes the page of the lines it is about.
                val ref = about.firstOrNull() ?: return null
                // The label comes only from the first ref's page, though the block quotes every
                // line in about.
                val stub = shelf.stub(ref.pageId)?.second ?: return null
                AskQuote(
                    headline = AskThreadCopy.page(stub.printedLabel),
                    block = quoteText(papers, about, max = 420),
                    italic = true,
                )
            }
        }
    }.getOrNull()
}

/**
 * One history row per thread that has turns, newest first.
 */
fun historyRows(
    threads: List<AskThread>,
    papers: List<LoadedPaper>,
    now: Long,
): List<AskHistoryRow> {
    val shelf = AskShelf(papers)
    // Threads with no turns are excluded, so first() below cannot fail.
    return threads
        .filter { it.turns.isNotEmpty() }
        .sortedByDescending { it.at }
        .map { thread ->
            val asked = thread.turns.first().q

            // What the thread was about, in one line.
            val about: String
            val anchor: String?
            when (val key = thread.key) {
                is AskThreadKey.Line -> {
                    val ref = key.refs.firstOrNull()?.let { LineRef.parse(it) }
                    val label = ref?.let { shelf.stub(it.pageId)?.second?.printedLabel }
                    // The anchor is the label passed through bnDigits. About uses the raw label
                    // through AskThreadCopy.page.
                    anchor = label?.bnDigits()
                    // An unparsable first ref leaves both parts null, and about becomes an empty
                    // string.
                    val quote = ref?.let { shelf.line(it) }?.let { quoteText(listOf(it), max = 30) }
                    about = listOfNotNull(
                        quote?.let { "“$it”" },
                        label?.let { AskThreadCopy.page(it) },
                    ).joinToString(" · ")
                }
                is AskThreadKey.Topic -> {
                    anchor = null
                    // The topic's title, read from the first map that has it.
                    val name = key.topicId?.let { id ->
                        papers.firstNotNullOfOrNull { it.paper.topicMap.node(id)?.titleBn }
                    }
                    about = "টপিক" + if (name != null) " $name" else ""
                }
                // A question thread is not about one part of the book; the row says what it asks for.
                is AskThreadKey.Question ->
                    { anchor = null; about = "\u098f\u0987 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u099f\u09be \u0986\u09b0\u0993 \u09ac\u09c1\u099d\u09bf\u09df\u09c7 \u09ac\u09b2\u09cb" }
            }

            // Only the first turn decides this suffix.
            val came = if (thread.turns.first().via == Via.Faq) {
                " · যাচাই করা উত্তর থেকে শুরু"
            } else ""

            // The age is clamped to zero when thread.at is later than now.
            AskHistoryRow(
                id = thread.id,
                question = asked.let {
                    // A cut question is at most 60 characters: 59 characters, trimmed at the end,
                    // plus the ellipsis.
                    if (it.length > 60) it.take(59).trimEnd() + "…" else it
                },
                about = about + came,
                meta = "${AskThreadCopy.turns(AskThreadRules.used(thread))} · ${AskThreadCopy.ago((now - thread.at).coerceAtLeast(0))}",
                page = anchor,
            )
        }
}

/** The text of the given lines, each looked up in the first paper that has it, cut to [max]
 *  characters. */
fun quoteText(
    papers: List<LoadedPaper>,
    refs: List<LineRef>,
    max: Int = 240,
): String {
    // A ref found in no paper is dropped silently.
    val lines = refs.mapNotNull { ref -> papers.firstNotNullOfOrNull { it.paper.lines.line(ref) } }
    return quoteText(lines, max)
}

fun quoteText(lines: List<Line>, max: Int = 240): String {
    // A run is its text, a formula typeset from its TeX (the raw TeX when typesetting fails),
    // or a space for a break. Whitespace is then collapsed to single spaces.
    val plain = lines.joinToString(" ") { line ->
        line.runs.joinToString("") { run ->
            when (run) {
                is Run.Text -> run.text
                is Run.Math ->
                    runCatching { MathText.display(run.latex).text }.getOrElse { run.latex }
                is Run.Break -> " "
            }
        }
    }
    // Only space, newline and tab split words. bnCanon runs on the collapsed text.
    val collapsed = plain.split(' ', '\n', '\t').filter { it.isNotEmpty() }.joinToString(" ").bnCanon()
    // A cut result is up to max + 1 characters long, because the ellipsis is added after taking
    // max characters. With max 240, a 300-character text becomes 240 characters (fewer if trailing
    // spaces are trimmed) plus "…".
    return if (collapsed.length <= max) collapsed else collapsed.take(max).trimEnd() + "…"
}
