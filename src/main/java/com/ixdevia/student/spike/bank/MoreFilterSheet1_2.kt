/*
 * Renders up to three selectable sections (parts, topics and books) for the extra-filters sheet;
 * each shows only when its key "part", "topic" or "book" is in supported. Each row reads its
 * checked state from one of three shared list states. A tapped row writes a new list back through
 * a small toggle helper, so the selections live in the caller's state. Part and book rows show
 * counts looked up under prefixed keys, and topic rows show none. Topics come from paper's topic
 * map as active roots followed by their active topic-level children, and books are sorted before
 * they are shown.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.ixdevia.student.spike.learn.bookdata.Book
import com.ixdevia.student.spike.learn.bookdata.PaperData
import com.ixdevia.student.spike.learn.bookdata.TopicLevel
import com.ixdevia.student.spike.learn.bookdata.TopicNode

internal class MoreFilterSheet1_2(private val supported: Set<String>, private val counts: Map<String, Int>, private val parts: MutableState<List<String>>, private val paper: PaperData, private val topics: MutableState<List<String>>, private val books: MutableState<List<String>>) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(sheetFrame: ColumnScope, sheetComposer: Composer, sheetFrameRevision: Int) {
        if ((sheetFrameRevision and 0x11) == 16 && sheetComposer.skipping) {
            sheetComposer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1648072220,
                sheetFrameRevision,
                -1,
                "com.ixdevia.student.spike.bank.MoreFilterSheet.<anonymous>.<anonymous> (BankSheets.kt:237)"
            )
        }
        // The part section sits in its own replaceable group, so adding or removing "part" from
        // supported swaps only this block's slots and leaves the later sections' slots in place.
        sheetComposer.startReplaceGroup(1045529515)
        if ("part" in supported) {
            BankSectionTitle("সৃজনশীলের অংশ", null, sheetComposer, 6, 2)
            val objects = BankCopy.PARTS
            for (part in objects) {
                sheetComposer.startReplaceGroup(-1633490746)
                val invalid = sheetComposer.changed(parts) or sheetComposer.changed(part)
                var onToggle = sheetComposer.rememberedValue()
                if (invalid || onToggle === Composer.Empty) {
                    onToggle = { togglePart(part, parts) }
                    sheetComposer.updateRememberedValue(onToggle)
                }
                sheetComposer.endReplaceGroup()
                ToggleRow(
                    part,
                    counts["part:$part"],
                    part in parts.value,
                    onToggle as () -> Unit,
                    "bank-part-$part",
                    false,
                    sheetComposer,
                    0,
                    32
                )
            }
        }
        sheetComposer.endReplaceGroup()
        sheetComposer.startReplaceGroup(1045538867)
        if ("topic" in supported) {
            BankSectionTitle("টপিক", null, sheetComposer, 6, 2)
            // Passing null asks the map for top-level nodes. An inactive root is dropped, and its
            // children are never listed, because children are fetched only under roots that are
            // shown.
            val rootNodes = paper.topicMap.children(null)
            val activeRoots = ArrayList<TopicNode>()
            for (element in rootNodes) {
                if (element.active) {
                    activeRoots.add(element)
                }
            }
            for (root in activeRoots) {
                sheetComposer.startReplaceGroup(-1633490746)
                // root is compared by identity, so a new TopicNode instance with the same id
                // rebuilds the callback.
                val rootInvalid = sheetComposer.changed(topics) or sheetComposer.changedInstance(root)
                var onRootToggle = sheetComposer.rememberedValue()
                if (rootInvalid || onRootToggle === Composer.Empty) {
                    onRootToggle = { toggleTopic(root, topics) }
                    sheetComposer.updateRememberedValue(onRootToggle)
                }
                sheetComposer.endReplaceGroup()
                ToggleRow(
                    root.titleBn,
                    null,
                    root.topicId in topics.value,
                    onRootToggle as () -> Unit,
                    "bank-topic-${root.topicId}",
                    false,
                    sheetComposer,
                    48,
                    32
                )
                // Each root's children get their own group, because the number of child rows can
                // differ between roots and between compositions.
                sheetComposer.startReplaceGroup(1045551359)
                // Indented rows for the active topic-level children of this root
                val childNodes = paper.topicMap.children(root.topicId)
                val subTopics = ArrayList<TopicNode>()
                for (child in childNodes) {
                    // Children at any other level get no row; === works here because each enum
                    // constant is a single instance.
                    if (child.active && child.level === TopicLevel.TOPIC) {
                        subTopics.add(child)
                    }
                }
                for (topic in subTopics) {
                    sheetComposer.startReplaceGroup(-1633490746)
                    val topicInvalid = sheetComposer.changed(topics) or sheetComposer.changedInstance(topic)
                    var onTopicToggle = sheetComposer.rememberedValue()
                    if (topicInvalid || onTopicToggle === Composer.Empty) {
                        onTopicToggle = { toggleSubTopic(topic, topics) }
                        sheetComposer.updateRememberedValue(onTopicToggle)
                    }
                    sheetComposer.endReplaceGroup()
                    // Selecting a child does not select or clear its root, and tapping a root does
                    // not change its children; both ids sit side by side in the same topics list.
                    ToggleRow(
                        topic.titleBn,
                        null,
                        topic.topicId in topics.value,
                        onTopicToggle as () -> Unit,
                        "bank-topic-${topic.topicId}",
                        true,
                        sheetComposer,
                        196656,
                        0
                    )
                }
                sheetComposer.endReplaceGroup()
            }
        }
        sheetComposer.endReplaceGroup()
        if ("book" in supported) {
            BankSectionTitle("বই", null, sheetComposer, 6, 2)
            // Sort books: NCTB books first, then by rank, then by id
            sheetComposer.startReplaceGroup(1849434622)
            // These three selectors capture nothing, so they are remembered once with no keys and
            // reused on every later composition.
            var byRole = sheetComposer.rememberedValue()
            if (byRole === Composer.Empty) {
                // Example: a book with role "nctb" and rank 9 maps to 0 and sorts before a book of
                // any other role with rank 1, which maps to 1; rank breaks ties within a role,
                // then bookId.
                byRole = { book: Book -> if (book.role == "nctb") 0 else 1 }
                sheetComposer.updateRememberedValue(byRole)
            }
            sheetComposer.endReplaceGroup()
            sheetComposer.startReplaceGroup(1849434622)
            var byRank = sheetComposer.rememberedValue()
            if (byRank === Composer.Empty) {
                byRank = { book: Book -> book.rank }
                sheetComposer.updateRememberedValue(byRank)
            }
            sheetComposer.endReplaceGroup()
            sheetComposer.startReplaceGroup(1849434622)
            var byBookId = sheetComposer.rememberedValue()
            if (byBookId === Composer.Empty) {
                byBookId = { book: Book -> book.bookId }
                sheetComposer.updateRememberedValue(byBookId)
            }
            sheetComposer.endReplaceGroup()
            // The sort is redone on every composition over the values of paper.books; only the
            // selector lambdas are cached.
            val sortedBooks = paper.books.values.sortedWith(
                compareBy(
                    byRole as (Book) -> Comparable<*>?,
                    byRank as (Book) -> Comparable<*>?,
                    byBookId as (Book) -> Comparable<*>?
                )
            )
            for (book in sortedBooks) {
                sheetComposer.startReplaceGroup(-1633490746)
                val invalid = sheetComposer.changed(books) or sheetComposer.changedInstance(book)
                var onToggle = sheetComposer.rememberedValue()
                if (invalid || onToggle === Composer.Empty) {
                    onToggle = { toggleBook(book, books) }
                    sheetComposer.updateRememberedValue(onToggle)
                }
                sheetComposer.endReplaceGroup()
                ToggleRow(
                    book.title,
                    counts["book:${book.bookId}"],
                    book.bookId in books.value,
                    onToggle as () -> Unit,
                    "bank-book-${book.bookId}",
                    false,
                    sheetComposer,
                    0,
                    32
                )
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    /**
     * Writing a new list instance into parts is what notifies readers of the state; removal takes
     * out the first match, and addition appends to the end.
     */
    private fun togglePart(part: String, parts: MutableState<List<String>>) {
        parts.value =
            if (part in parts.value) {
                parts.value - part
            } else {
                parts.value + part
            }
    }

    /**
     * A second tap on the same root removes its id, and an id is never added twice because
     * presence is checked first.
     */
    private fun toggleTopic(root: TopicNode, topics: MutableState<List<String>>) {
        topics.value =
            if (root.topicId in topics.value) {
                topics.value - root.topicId
            } else {
                topics.value + root.topicId
            }
    }

    /**
     * Behaves exactly like toggleTopic, using a child node's id.
     */
    private fun toggleSubTopic(topic: TopicNode, topics: MutableState<List<String>>) {
        topics.value =
            if (topic.topicId in topics.value) {
                topics.value - topic.topicId
            } else {
                topics.value + topic.topicId
            }
    }

    /**
     * books stores bookIds, not Book objects, so both the checked test and the toggle go by id.
     */
    private fun toggleBook(book: Book, books: MutableState<List<String>>) {
        books.value =
            if (book.bookId in books.value) {
                books.value - book.bookId
            } else {
                books.value + book.bookId
            }
    }
}
