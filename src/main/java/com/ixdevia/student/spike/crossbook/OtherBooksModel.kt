package com.ixdevia.student.spike.crossbook

import com.ixdevia.student.spike.learn.bookdata.Item
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.index.AlternateEntry
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure assembly: no Android and no wall clock. `now` is always a parameter.
 */
object OtherBooksModel {

    /**
     * Resolve an open from the shapes the launcher points have, in priority order:
     * • `itemId` — an item held by one of the loaded papers;
     * • `lineRef` — a reader line, mapped to the item its line carries;
     * • `itemId` as a concept — an alternate group, else an item carrying it as its concept key.
     * A line of a paper without a concept → [OtherBooksState.NoConcept]; anything else unknown →
     * [OtherBooksState.NotOnPhone].
     */
    fun resolve(
        papers: List<LoadedPaper>?,
        itemId: String?,
        lineRef: String?,
        myBooks: List<MyBook>,
        now: Long,
        preferBookId: String? = null,
    ): OtherBooksState {
        // Null means the papers are still loading. An empty list is a real answer and ends as
        // NotOnPhone.
        if (papers == null) return OtherBooksState.Loading

        // the launch item, in the first paper that holds it
        var source: Pair<LoadedPaper, Item>? = itemId?.let { id ->
            papers.firstNotNullOfOrNull { lp -> lp.paper.items[id]?.let { lp to it } }
        }
        val line = lineRef?.let { LineRef.parse(it) }
        // a reader-line launch lands on the item its line carries
        if (source == null && line != null) {
            source = papers.firstNotNullOfOrNull { lp -> CrossBookData.itemOfLine(lp, line)?.let { lp to it } }
        }
        if (source != null) {
            val (lp, item) = source
            return OtherBooksState.Ready(sheet(lp, item.conceptKey, item, myBooks, now, preferBookId))
        }

        // or the concept alone: the alternate group first, else an item whose concept key is the id
        if (itemId != null) {
            for (lp in papers) {
                val alt = lp.index.alternatesFor(itemId)
                val item = alt?.entries?.firstNotNullOfOrNull { lp.paper.items[it.itemId] }
                    ?: lp.paper.items.values.firstOrNull { it.conceptKey == itemId }
                // The first paper that knows the concept decides; later papers are never
                // consulted, even when this one holds none of its items.
                if (alt == null && item == null) continue
                // the concept is indexed, but none of its items are on this phone
                if (item == null) return OtherBooksState.NotOnPhone
                // There is no source item here: the found item only seeds the book list, and the
                // initial tab falls to the preferred book or 0.
                return OtherBooksState.Ready(sheet(lp, itemId, null, myBooks, now, preferBookId, item))
            }
        }
        // NoConcept only when the parsed line exists in some paper. An unparseable or absent line
        // ends as NotOnPhone.
        if (line != null && papers.any { it.paper.lines.line(line) != null }) return OtherBooksState.NoConcept
        return OtherBooksState.NotOnPhone
    }

    private fun sheet(
        lp: LoadedPaper,
        conceptKey: String,
        source: Item?,
        myBooks: List<MyBook>,
        now: Long,
        preferBookId: String?,
        fallback: Item? = null,
    ): OtherBooksSheet {
        val paper = lp.paper
        // An empty concept key skips the index lookup, leaving at most the opening item's own
        // entry.
        val alt = conceptKey.takeIf { it.isNotEmpty() }?.let { lp.index.alternatesFor(it) }
        val entries = ArrayList<AlternateEntry>(alt?.entries ?: emptyList())
        val item = source ?: fallback
        // the opening item's own book leads when the alternate group lists neither it nor its book
        if (item != null && entries.none { it.itemId == item.itemId } &&
            entries.none { it.bookId == item.chapter.bookId }
        ) {
            val crossBookText = paper.books[item.chapter.bookId]?.rights
                ?.let { CrossBookData.crossBookText(it) } ?: false
            // Inserted at index 0, so the opening item's book leads before the own-book sort. The
            // condition above guarantees no other entry shares its book.
            entries.add(0, AlternateEntry(item.chapter.bookId, item.chapter.editionId, item.itemId, crossBookText))
        }
        // one tab per book
        val ordered = entries.distinctBy { it.bookId }

        val tabs = mutableListOf<OtherBooksTab>()
        val unknown = mutableListOf<String>()
        for (e in ordered) {
            val entryItem = paper.items[e.itemId]
            if (entryItem == null) { unknown.add(CrossBookData.bookTitle(lp, e.bookId)); continue }
            tabs.add(tab(lp, entryItem, e, myBooks, now))
        }
        // sortedBy is stable, so other books keep the alternate-group order. `initial` below
        // indexes this sorted list, so it must be computed after the sort.
        val ownFirst = tabs.sortedBy { if (it.mine) 0 else 1 }  // own books lead, stable otherwise

        // the preferred book's tab, else the first tab that isn't the opening item, else the first
        val initial = preferBookId?.let { pref ->
            ownFirst.indexOfFirst { it.bookId == pref }.takeIf { it >= 0 }
        } ?: source?.let { src ->
            ownFirst.indexOfFirst { it.itemId != src.itemId }.takeIf { it >= 0 && ownFirst.size > 1 }
        } ?: 0

        val primarySubtopic = item?.primarySubtopic
        return OtherBooksSheet(
            paper.paperId,
            paper.releaseId,
            lp.index.indexId,
            conceptKey,
            source?.itemId,
            ownFirst,
            unknown,
            // fewer than two books: nothing to compare
            ordered.size < 2,
            // the printed topic this concept lives in, and the subtopic when it differs from it
            CrossBookData.topicOf(lp, primarySubtopic),
            primarySubtopic?.takeIf { CrossBookData.topicOf(lp, it) != it },
            initial,
        )
    }

    private fun tab(
        lp: LoadedPaper,
        item: Item,
        e: AlternateEntry,
        myBooks: List<MyBook>,
        now: Long,
    ): OtherBooksTab {
        val rights = lp.paper.books[item.chapter.bookId]?.rights
        // A book with no rights, or no per-view limit, counts as allowing one item. An explicit
        // limit of 0 blocks text.
        val canText = CrossBookData.block(lp, item, now, e.showText) == CrossBookData.Block.NONE &&
            (rights?.maxItemsPerView ?: 1) >= 1
        val firstRef = item.lines.firstOrNull()
        // A scan needs rights that allow it, are unexpired, and a first line whose page is loaded.
        val displayable = rights != null && rights.scanDisplay &&
            !CrossBookData.expired(rights, now) && firstRef != null &&
            lp.paper.lines.page(firstRef.pageId) != null
        return OtherBooksTab(
            item.chapter.bookId,
            item.chapter.editionId,
            CrossBookData.bookTitle(lp, item.chapter.bookId),
            item.itemId,
            item.kind,
            CrossBookData.mine(lp, myBooks, item.chapter.bookId, item.chapter.editionId),
            canText,
            CrossBookData.page(lp, firstRef),
            firstRef?.value,
            displayable,
        )
    }

    /** The tabs in the order they render: the initial tab leads, the rest in sheet order. From a reader
     *  line, the source item's tab is dropped. */
    fun shownTabs(sheet: OtherBooksSheet, fromLine: Boolean): List<OtherBooksTab> {
        val initialTab = sheet.tabs.getOrNull(sheet.initial)
        // Identity, not equality, removes the initial tab, so a second tab equal in value to it
        // still appears. An out-of-range `initial` leaves the sheet order unchanged.
        val ordered = listOfNotNull(initialTab) + sheet.tabs.filter { it !== initialTab }
        return if (fromLine && sheet.sourceItemId != null) ordered.filter { it.itemId != sheet.sourceItemId }
        else ordered
    }

    /**
     * The whole list as ONE document: a section per tab, one group by the item's kind. A tab without
     * text gets `lines: null` and a printed reference instead.
     */
    fun documentAll(
        lp: LoadedPaper,
        tabs: List<OtherBooksTab>,
        collapsed: Set<String>,
        bilingual: Boolean,
        reduceMotion: Boolean,
    ): String {
        val sections = JSONArray()
        for (tab in tabs) {
            val item = lp.paper.items[tab.itemId]
            val entry = JSONObject()
                .put("itemId", tab.itemId)
                .put("booksCount", 0)
                .put("chips", JSONArray())
            if (tab.text && item != null) {
                entry.put("lines", CrossBookData.linesJson(lp, item.lines))
                    .put("reference", JSONObject.NULL)
            } else {
                entry.put("lines", JSONObject.NULL)
                    .put("reference", JSONObject().put("text", CrossBookCopy.reference(tab.bookTitle, tab.page)))
            }
            val title = CrossBookCopy.source(tab.bookTitle, tab.page) +
                if (tab.mine) " \u00b7 \u0986\u09ae\u09be\u09b0 \u09ac\u0987" else ""
            sections.put(
                JSONObject()
                    .put("subtopicId", sectionId(tab))
                    .put("title", title)
                    .put("collapsed", collapsed.contains(sectionId(tab)))
                    .put("groups", JSONArray().put(
                        JSONObject()
                            .put("kindLabel", CrossBookData.kindLabel(tab.kind))
                            .put("entries", JSONArray().put(entry)),
                    )),
            )
        }
        return JSONObject()
            .put("mode", "printed-topic")
            .put("v", 1)
            .put("bilingual", bilingual)
            .put("reduceMotion", reduceMotion)
            .put("scope", "")
            .put("title", "")
            .put("sections", sections)
            .put("limitNote", JSONObject.NULL)
            .toString()
    }

    /**
     * Must match the keys kept in `collapsed`. One section per book, so the book id alone is
     * unique.
     */
    fun sectionId(tab: OtherBooksTab): String = "alt~" + tab.bookId
}
