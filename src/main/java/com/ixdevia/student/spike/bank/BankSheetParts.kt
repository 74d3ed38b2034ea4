package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.bookdata.Book
import com.ixdevia.student.spike.learn.bookdata.PaperData
import com.ixdevia.student.spike.learn.bookdata.TopicLevel
import com.ixdevia.student.spike.learn.bookdata.TopicMap

/** One padded block of a filter sheet's body; [top] and [bottom] keep or drop its outer gaps. */
@Composable
fun SheetPad(top: Boolean = true, bottom: Boolean = true, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = if (top) 8.dp else 0.dp, bottom = if (bottom) 8.dp else 0.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content,
    )
}

/**
 * A titled multi-select section: one toggle row per option, tagged `"$testTag-<id>"`, with its count.
 * A count is the option's own, else `counts["<dimension>:<id>"]`; once the counts are loaded
 * ([EXAM_COUNTS_LOADED]) a missing one reads 0, before that none is shown.
 */
@Composable
fun SectionPicker(
    title: String,
    selected: List<String>,
    options: List<BankOption>,
    onChange: (List<String>) -> Unit,
    counts: Map<String, Int>,
    testTag: String,
) {
    if (options.isEmpty()) return
    BankSectionTitle(title)
    TopicPicker(options, selected, onChange, counts, testTag)
}

/** The toggle rows of [options] without a title; a tap adds or removes the option's id. */
@Composable
fun TopicPicker(
    options: List<BankOption>,
    selected: List<String>,
    onChange: (List<String>) -> Unit,
    counts: Map<String, Int> = emptyMap(),
    testTag: String,
) {
    options.forEach { o ->
        val on = o.id in selected
        val count = o.count ?: counts["${o.dimension}:${o.id}"] ?: (if (EXAM_COUNTS_LOADED in counts) 0 else null)
        ToggleRow(o.label, count, on, { onChange(if (on) selected - o.id else selected + o.id) }, "$testTag-${o.id}")
    }
}

/** The book filter: the paper's books, NCTB books first, then by rank and id. */
@Composable
fun BookPickerBare(
    paper: PaperData,
    supported: Set<String>,
    selected: List<String>,
    onChange: (List<String>) -> Unit,
    counts: Map<String, Int>,
) {
    if ("book" !in supported) return
    val books = paper.books.values.sortedWith(
        compareBy<Book>({ if (it.role == "nctb") 0 else 1 }, { it.rank }, { it.bookId }),
    )
    TopicPicker(books.map { BankOption("book", it.bookId, it.title) }, selected, onChange, counts, "bank-book")
}

/** The topic choices of the more-filters sheet. */
object QuizTopics {
    /**
     * The active top-level topics of [map] with their active topic-level children, in map order;
     * none without the `topic` dimension or when the scope holds no question ([any] false).
     */
    fun tags(map: TopicMap, supported: Set<String>, any: Boolean): List<BankOption> {
        if ("topic" !in supported || !any) return emptyList()
        return map.children(null).filter { it.active }.flatMap { root ->
            listOf(BankOption("topic", root.topicId, root.titleBn)) +
                map.children(root.topicId).filter { it.active && it.level == TopicLevel.TOPIC }
                    .map { BankOption("topic", it.topicId, it.titleBn) }
        }
    }
}
