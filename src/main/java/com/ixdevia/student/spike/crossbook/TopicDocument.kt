package com.ixdevia.student.spike.crossbook

import com.ixdevia.student.spike.learn.bookdata.Item
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.bookdata.TopicEntry
import com.ixdevia.student.spike.learn.bookdata.TopicLevel

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * The topic document: builds the cross-book topic JSON from the installed paper. Restrictive
 * copyright renders a page reference, the index's showText feeds the block decision, and
 * maxItemsPerView caps shown text per book across the whole topic.
 */
object TopicDocument {

    /** The gating decision for one topic screen. */
    fun state(
        papers: List<LoadedPaper>?,
        topicId: String,
        myBooks: List<MyBook>,
        collapsed: Set<String>,
        bilingual: Boolean,
        reduceMotion: Boolean,
        now: Long,
        base: (LoadedPaper, String) -> String? = { _, _ -> null },
    ): AllBooksState {
        if (papers == null) return AllBooksState.Loading
        // The first paper whose topic map knows the id is used, even if a later one also has it.
        val lp = papers.firstOrNull { it.paper.topicMap.node(topicId) != null }
            ?: return AllBooksState.NoContent
        val canonical = CrossBookData.topicOf(lp, topicId) ?: return AllBooksState.NoContent
        val title = CrossBookCopy.title(lp.paper.topicMap.node(canonical)?.titleBn.orEmpty())
        val doc = build(lp, canonical, myBooks, collapsed, bilingual, reduceMotion, now, base(lp, canonical))
        // Subtopics that exist but yield no entries still lead to NothingMapped.
        return if (doc.entries == 0) {
            AllBooksState.NothingMapped(title, canonical)
        } else {
            AllBooksState.Content(title, canonical, doc, lp.paper.paperId, lp.paper.releaseId, lp.index.indexId)
        }
    }

    /** The one item a card will show, chosen with per-book quota accounting. */
    internal sealed interface Pick {
        data class Text(val item: Item) : Pick
        /** [capped]: some item was allowed as text, but its book's per-view quota was used up. */
        data class Reference(val item: Item, val capped: Boolean) : Pick
        /** No member item is installed. */
        data object NotInstalled : Pick
    }

    /** Picks the first installed member whose text is not blocked and whose book still has
     *  quota; otherwise a reference to the first installed member.
     *  [shownPerBook] accumulates only when text was actually shown. */
    internal fun pick(
        lp: LoadedPaper,
        members: List<Pair<String, Item?>>,        // (itemId, installed source item)
        shownPerBook: MutableMap<String, Int>,
        now: Long,
        showText: (itemId: String) -> Boolean = { true },
    ): Pick {
        val installed = members.mapNotNull { it.second }
        if (installed.isEmpty()) return Pick.NotInstalled
        var capped = false
        for (item in installed) {
            if (CrossBookData.block(lp, item, now, showText(item.itemId)) != CrossBookData.Block.NONE) continue
            val bookId = item.chapter.bookId
            val cap = lp.paper.books[bookId]?.rights?.maxItemsPerView
            val count = shownPerBook[bookId] ?: 0
            // Marking capped before the quota test is enough, because an item that gets shown
            // returns at once. Reaching the Reference result with capped true therefore means some
            // unblocked item was stopped only by its book's quota.
            capped = true
            // A book without a rights entry, or with a null cap, has no quota. Its count is raised
            // only when its text is actually shown.
            if (cap != null && count >= cap) continue
            shownPerBook[bookId] = count + 1
            return Pick.Text(item)
        }
        // The reference always points at the first installed member in book order, even when that
        // member's text was blocked.
        return Pick.Reference(installed.first(), capped)
    }

    /** Builds the TopicDoc JSON for a topic's active subtopics. */
    fun build(
        lp: LoadedPaper,
        topicId: String,
        myBooks: List<MyBook>,
        collapsed: Set<String>,
        bilingual: Boolean,
        reduceMotion: Boolean,
        now: Long,
        baseJson: String? = null,
    ): TopicDoc {
        val paper = lp.paper
        val map = paper.topicMap
        // Only the section titles are borrowed from the base document.
        val baseTitles: Map<String, String> = baseJson?.let { runCatching {
            val arr = JSONObject(it).optJSONArray("sections") ?: return@runCatching emptyMap()
            buildMap {
                for (i in 0 until arr.length()) {
                    val sec = arr.optJSONObject(i) ?: continue
                    sec.optString("subtopicId").takeIf { it.isNotEmpty() }?.let { put(it, sec.optString("title")) }
                }
            }
        }.getOrDefault(emptyMap()) }.orEmpty()
        val order = CrossBookData.bookOrder(lp, myBooks)
        // Filled from the index alternates as entries are built.
        val altByItem = HashMap<String, Pair<String, Boolean>>()     // itemId -> mappedBookId, showText
        // This map is shared by every entry in every subtopic, so the per-book quota runs across
        // the whole topic. Earlier sections and kinds use it up first. With a cap of 2, a book's
        // third allowed item anywhere in the topic renders as a reference.
        val shown = HashMap<String, Int>()             // per-book shown-text accounting
        val shownItemIds = LinkedHashMap<String, String>() // rendered itemId -> shownItemId
        val chipRendered = LinkedHashMap<Pair<String, String>, String?>() // (itemId, bookId) -> chip item
        val usedBooks = LinkedHashSet<String>()
        var unmapped = 0; var underRev = 0; var entriesTotal = 0; var entriesWithText = 0; var anyCapped = false

        // Inactive nodes and nodes at other levels produce no section and are not listed in
        // subtopicIds.
        val subtopics = map.subtopicsOf(topicId).filter { it.active && it.level == TopicLevel.SUBTOPIC }
        val sections = JSONArray()
        for (node in subtopics) {
            val page = paper.topicIndex[node.topicId]
            // A subtopic with no index page adds nothing to the counts and renders a section with
            // no groups.
            unmapped += page?.unmappedItems ?: 0
            underRev += page?.unreviewedItems ?: 0
            page?.books?.forEach { usedBooks += it.bookId }

            // Group the page's entries by kind label, keeping first-seen order.
            val groups = LinkedHashMap<String, JSONArray>()
            for ((kind, kindEntries) in page?.sections ?: emptyList()) {
                for (te in kindEntries) {
                    val e = entry(lp, te, order, altByItem, shown, now) ?: continue
                    // NotInstalled entries count toward entriesTotal, so a topic whose items are
                    // all uninstalled still yields Content rather than NothingMapped.
                    entriesTotal++; if (e.text) entriesWithText++; if (e.capped) anyCapped = true
                    // If two entries share a primary, the later one overwrites the value here. The
                    // key keeps its first-seen position.
                    shownItemIds[e.itemId] = e.shownItemId
                    e.chips.forEach { chipRendered[e.itemId to it.first] = it.second }
                    groups.getOrPut(CrossBookData.kindLabel(kind)) { JSONArray() }.put(e.json)
                }
            }
            val groupsJson = JSONArray()
            for ((label, items) in groups) {
                groupsJson.put(JSONObject().put("kindLabel", label).put("entries", items))
            }
            // An empty borrowed title falls back to the node's own title.
            val title = baseTitles[node.topicId]?.takeIf { it.isNotEmpty() }
                ?: node.titleBn
            sections.put(
                JSONObject()
                    .put("subtopicId", node.topicId)
                    .put("title", title)
                    .put("collapsed", node.topicId in collapsed)
                    .put("groups", groupsJson),
            )
        }

        val doc = JSONObject()
            .put("mode", "printed-topic")
            .put("v", 1)
            .put("bilingual", bilingual)
            .put("reduceMotion", reduceMotion)
            .put("scope", CrossBookCopy.scope(usedBooks.size, unmapped, underRev))
            .put("title", "")
            .put("sections", sections)
            .put("limitNote", if (anyCapped) "আরও দেখাতে অনুমতি নেই" else JSONObject.NULL)

        return TopicDoc(
            json = doc.toString(),
            subtopics = subtopics.map { it.topicId },
            entries = entriesTotal,
            textEntries = entriesWithText,
            unreviewed = underRev,
            limited = anyCapped,
            entryItems = shownItemIds,
            chipItems = chipRendered,
        )
    }

    private class Entry(
        val itemId: String,
        val shownItemId: String,
        val json: JSONObject,
        val text: Boolean,
        val capped: Boolean,
        val chips: List<Pair<String, String?>>,   // bookId -> rendered chip item
    )

    /** One shared-curriculum entry: a single printed entry rendered once. */
    private fun entry(
        lp: LoadedPaper,
        te: TopicEntry,
        order: Comparator<String>,
        altByItem: MutableMap<String, Pair<String, Boolean>>,
        shown: MutableMap<String, Int>,
        now: Long,
    ): Entry? {
        val paper = lp.paper
        // Alternates for the entry's concept key, recorded per item.
        val alt = te.conceptKey.takeIf { it.isNotEmpty() }?.let { lp.index.alternatesFor(it) }
        /**
         * Alternates are recorded before members are resolved, so this entry's own uninstalled
         * members can take their book from them.
         */
        alt?.entries?.forEach { altByItem[it.itemId] = it.bookId to it.showText }

        // Member itemIds: the primary first, then alsoIn.
        val memberIds = (listOf(te.primary) + te.alsoIn).distinct()
        // Each member takes its book from the installed item, else from the alternate map;
        // an unresolvable primary is kept with an empty book id, other unresolvable ids are dropped.
        data class Member(val itemId: String, val bookId: String, val item: Item?)
        val members = memberIds.mapNotNull { id ->
            val item = paper.items[id]
            val mappedBook = when {
                item != null -> item.chapter.bookId
                altByItem.containsKey(id) -> altByItem[id]!!.first
                // The primary is always kept, so the member list here is never empty.
                id == te.primary -> ""
                else -> null
            }
            if (mappedBook != null) Member(id, mappedBook, item) else null
        }
        if (members.isEmpty()) return null
        // Members in the user's book order.
        val sortedM = members.sortedWith { a, b -> order.compare(a.bookId, b.bookId) }
        /**
         * Members with an empty book id get no chip. Only the first member of each book in the
         * sorted order represents that book.
         */
        val spineBooks = sortedM.filter { it.bookId.isNotEmpty() }.distinctBy { it.bookId }

        /**
         * An item with no recorded alternate is treated as allowing text.
         */
        val pick = pick(lp, sortedM.map { it.itemId to it.item }, shown, now) { id ->
            altByItem[id]?.second ?: true
        }

        // The wire itemId is always the entry's primary; the member the card actually displays
        // lives in shownItemId only.
        val itemId = te.primary
        val json = JSONObject()
            .put("itemId", itemId)
            .put("booksCount", max(1, spineBooks.size))
        val shownItemId = when (pick) {
            is Pick.Text -> {
                json.put("lines", CrossBookData.linesJson(lp, pick.item.lines)).put("reference", JSONObject.NULL)
                pick.item.itemId
            }
            is Pick.Reference -> {
                val title = CrossBookData.bookTitle(lp, pick.item.chapter.bookId)
                json.put("lines", JSONObject.NULL)
                    .put("reference", JSONObject().put("text", CrossBookCopy.reference(title, CrossBookData.page(lp, pick.item.lines.firstOrNull()))))
                pick.item.itemId
            }
            Pick.NotInstalled -> {
                json.put("lines", JSONObject.NULL)
                    .put("reference", JSONObject().put("text", "এই বইয়ের অংশ ফোনে নেই · নামাও"))
                // With nothing installed, the shown id falls back to the primary.
                itemId
            }
        }
        // book chips: one per distinct book; "text" only when the book's rights and showText allow it
        val chips = JSONArray()
        val chipPairs = mutableListOf<Pair<String, String?>>()
        for (m in spineBooks) {
            // The chip shows text only when the book has rights, those rights allow cross-book
            // text, and the item's alternate does not forbid it. A book with no rights entry gets
            // a reference.
            val show = paper.books[m.bookId]?.rights?.let {
                CrossBookData.crossBookText(it) && (altByItem[m.itemId]?.second ?: true)
            } ?: false
            chips.put(JSONObject().put("bookId", m.bookId).put("label", CrossBookData.bookTitle(lp, m.bookId)).put("show", if (show) "text" else "reference"))
            // The chip item is null for a member known only through the alternates.
            chipPairs += m.bookId to m.item?.itemId
        }
        json.put("chips", chips)

        return Entry(itemId, shownItemId, json,
            text = pick is Pick.Text,
            capped = (pick is Pick.Reference) && pick.capped,
            chips = chipPairs)
    }
}
