/*
 * Compose bottom sheets for the question bank: filters by exam, year, kind, and part/topic/book,
 * plus sheets for scope details, sources and starting. Each filter sheet copies its fields from
 * the incoming BankFilters into rememberSaveable draft state, so edits survive recreation, and
 * reports a new BankFilters through onApply only when a footer button is pressed. Dismissing calls
 * onDismiss alone. Every sheet wraps BlSheet and SheetFrame, using one string as both the sheet
 * tag and the prefix for its test tags. YearWheel is a snapping three-row picker that reports the
 * year it settles on.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.bookdata.PaperData
import com.ixdevia.student.spike.ui.clean.ExamCta
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.sheet.BlSheet
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.flow.filter

const val EXAM_COUNTS_LOADED = "~loaded"

/**
 * Height of one YearWheel row; the wheel viewport is three rows tall, and one row of padding above
 * and below lets the first and last years reach the middle slot.
 */
internal val WHEEL_ITEM = 48.dp

@Composable
internal fun ApplyFooter(onApply: () -> Unit, onClear: (() -> Unit)?, tag: String) {
    Row(Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top) {
        if (onClear != null)
            ExamCta("মুছে দাও", onClear, Modifier.weight(1f), true, testTag = "$tag-clear")
        ExamCta("দেখাও", onApply, Modifier.weight(1f), testTag = "$tag-apply")
    }
}

@Composable
fun ExamFilterSheet(paper: PaperData, current: BankFilters, counts: Map<String, Int>,
                    supported: Set<String>, onApply: (BankFilters) -> Unit, onDismiss: () -> Unit
) {
    val vocab = paper.vocab
    // Drafts start from current and change only inside the sheet; nothing reaches the caller until
    // the apply or clear button runs.
    val tab = rememberSaveable { mutableStateOf(BankVocab.boardTab(vocab, current)) }
    val inst = rememberSaveable { mutableStateOf(current.institution) }
    val exams = rememberSaveable { mutableStateOf(current.exam) }
    val units = rememberSaveable { mutableStateOf(current.unit) }
    // Builds the result on current.withoutExam() and fills it positionally from the three drafts.
    // Example: with inst ["A"] and units [u1, u2], where only u1 is in vocab.unitsOf("A"), the
    // result keeps [u1]; with two institutions picked, no units are kept.
    fun apply() {
        onApply(current.withoutExam().copy(
            inst.value,
            exams.value,
            // units only survive when exactly one institution is picked and they belong to it
            units.value.filter { u -> inst.value.size == 1 && u in vocab.unitsOf(inst.value[0]) },
        ))
    }
    BlSheet(onDismiss, "bank-exam-sheet") {
        SheetFrame("কোন পরীক্ষার প্রশ্ন", "bank-exam-sheet",
            { ApplyFooter(::apply, { onApply(current.withoutExam()) }, "bank-exam-sheet") }) {
            SheetPad { ExamFilterOptions(tab, supported, vocab, counts, inst, units, exams)(this) }
        }
    }
}

@Composable
fun YearWheel(years: List<Int>, selected: Int, onSelect: (Int) -> Unit,
              label: String, testTag: String, modifier: Modifier = Modifier) {
    val t = Bl.colors
    // Starts scrolled to the selected year, or to index 0 when that year is not in the list.
    val state = rememberLazyListState(years.indexOf(selected).coerceAtLeast(0))
    val scope = rememberCoroutineScope()
    val fling = rememberSnapFlingBehavior(state)
    val item = with(LocalDensity.current) { WHEEL_ITEM.roundToPx() }
    // The collector below lives as long as state and years, so it reads selected through this
    // holder to compare against the newest value without restarting.
    val latestSelected = rememberUpdatedState(selected)
    LaunchedEffect(state, years) {
        // once a scroll settles, report the row that snapped into the highlighted slot
        snapshotFlow { state.isScrollInProgress }
            .filter { !it }
            .collect { _ ->
                val nearest = state.firstVisibleItemIndex +
                    if (state.firstVisibleItemScrollOffset > item / 2) 1 else 0
                years.getOrNull(nearest)
                    ?.takeIf { it != latestSelected.value }
                    ?.let(onSelect)
            }
    }
    // Moves the wheel when selected changes from outside; unknown years and a year already at
    // firstVisibleItemIndex cause no scroll.
    LaunchedEffect(selected) {
        val target = years.indexOf(selected)
        if (target >= 0 && target != state.firstVisibleItemIndex) state.animateScrollToItem(target)
    }
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, Modifier.semantics { heading() }, color = t.textSub, style = Bl.type.label)
        // The highlight box is drawn first and centred, so it sits behind the middle row of the
        // list.
        Box(Modifier.fillMaxWidth().height(WHEEL_ITEM * 3), contentAlignment = Alignment.Center) {
            Box(Modifier.fillMaxWidth().height(WHEEL_ITEM)
                .background(t.emeraldSoft, RoundedCornerShape(12.dp))
                .border(1.5.dp, t.emerald, RoundedCornerShape(12.dp)))
            LazyColumn(Modifier.fillMaxWidth().height(WHEEL_ITEM * 3).testTag(testTag), state,
                contentPadding = PaddingValues(vertical = WHEEL_ITEM),
                horizontalAlignment = Alignment.CenterHorizontally,
                flingBehavior = fling) {
                itemsIndexed(years) { i, _ -> YearWheelItem(this, i, years, selected, testTag, onSelect, scope, state, label, t) }
            }
        }
    }
}

@Composable
fun YearFilterSheet(current: BankFilters, years: List<Int>, supported: Set<String>,
                        onApply: (BankFilters) -> Unit, onDismiss: () -> Unit) {
    // An empty list gives 0 for both defaults unless current already holds a range.
    val last = years.lastOrNull() ?: 0
    val from = rememberSaveable { mutableIntStateOf(current.yearFrom ?: years.firstOrNull() ?: 0) }
    val to = rememberSaveable { mutableIntStateOf(current.yearTo ?: last) }
    BlSheet(onDismiss, "bank-year-sheet") {
        SheetFrame("কোন সালের প্রশ্ন", "bank-year-sheet",
            {
                ApplyFooter({
                    // min/max order the two wheels, so picking from 2020 and to 2015 applies 2015
                    // to 2020.
                    onApply(current.withoutExam().copy(
                        yearFrom = minOf(from.intValue, to.intValue),
                        yearTo = maxOf(from.intValue, to.intValue),
                    ))
                }, { onApply(current.withoutExam()) }, "bank-year-sheet")
            }) {
            SheetPad {
                YearFilterSheetContent(this, onApply, current, supported, years, from, to)
            }
        }
    }
}

@Composable
fun KindFilterSheet(current: BankFilters, counts: Map<String, Int>,
                    onApply: (BankFilters) -> Unit, onDismiss: () -> Unit) {
    val sel = rememberSaveable { mutableStateOf(current.kind) }
    BlSheet(onDismiss, "bank-kind-sheet") {
        SheetFrame("কোন ধরনের প্রশ্ন", "bank-kind-sheet",
            {
                // Only kind is replaced here; unlike the exam and year sheets, the other filters
                // are kept exactly as in current.
                ApplyFooter({ onApply(current.copy(kind = sel.value)) },
                    { onApply(current.copy(kind = emptyList())) }, "bank-kind-sheet")
            }) {
            SheetPad {
                Column {
                    BankCopy.KIND_LABELS.keys.forEachIndexed { i, k ->
                        if (i > 0) HorizontalDivider()
                        val count = counts[k] ?: 0
                        // A kind is disabled only when counts are non-empty and report zero for
                        // it, so an empty counts map leaves every row enabled.
                        val empty = counts.isNotEmpty() && count == 0
                        val picked = k in sel.value
                        // A disabled row shows unchecked even if it is in the draft, and taps on
                        // it are ignored; a missing count is passed as null.
                        ToggleRow(BankCopy.KIND_LABELS.getValue(k), counts[k], picked && !empty,
                            {
                                if (!empty)
                                    sel.value = if (picked) sel.value - k else sel.value + k
                            }, testTag = "bank-kind-sheet-kind-$k")
                    }
                }
            }
        }
    }
}

@Composable
fun MoreFilterSheet(paper: PaperData, current: BankFilters, counts: Map<String, Int>,
                    supported: Set<String>, onApply: (BankFilters) -> Unit, onDismiss: () -> Unit) {
    val part = rememberSaveable { mutableStateOf(current.part) }
    val topic = rememberSaveable { mutableStateOf(current.topic) }
    val book = rememberSaveable { mutableStateOf(current.book) }
    BlSheet(onDismiss, "bank-more-sheet") {
        SheetFrame("অংশ, টপিক, বই", "bank-more-sheet",
            {
                ApplyFooter({
                    // Clear empties part, topic and book together; the other filters in current
                    // are kept.
                    onApply(current.copy(part = part.value, topic = topic.value, book = book.value))
                }, {
                    onApply(current.copy(part = emptyList(), topic = emptyList(), book = emptyList()))
                }, "bank-more-sheet")
            }) {
            SheetPad {
                SectionPicker("অংশ", part.value, BankCopy.PARTS.map { BankOption("part", it, it) }, { part.value = it },
                    counts = counts, testTag = "bank-more-sheet-part")
            }
            // The topic section is shown only when "topic" is supported and topicMap is not null.
            paper.topicMap.takeIf { "topic" in supported }?.let { menu ->
                BankSectionTitle("টপিক")
                SheetPad(top = false) {
                    // Recomputed only when supported or counts change; the flag is true when
                    // counts["total"] is above zero and false when it is missing.
                    val tags = remember(supported, counts) {
                        QuizTopics.tags(menu, supported, (counts["total"] ?: 0) > 0)
                    }
                    if (tags.isEmpty()) ExamMeta("এই অবস্থায় আপাতত কোনো টপিকের প্রশ্ন নেই")
                    else TopicPicker(tags, topic.value, { topic.value = it },
                        testTag = "bank-more-sheet-topics")
                }
            }
            BankSectionTitle("বই")
            SheetPad(top = false) {
                BookPickerBare(paper, supported, book.value, { book.value = it }, counts)
            }
        }
    }
}

@Composable
fun ScopeDetailsSheet(scope: ScopeLine, onDismiss: () -> Unit) {
    val t = Bl.colors
    BlSheet(onDismiss, "bank-scope-sheet") {
        SheetFrame("এই তালিকা\u09df কী আছে", "bank-scope-sheet",
            {
                ExamCta("বুঝেছি", onDismiss, Modifier.fillMaxWidth(),
                    testTag = "bank-scope-ok")
            }) {
            SheetPad(bottom = false) {
                ExamMeta(scope.text, color = t.textSub,
                    modifier = Modifier.padding(bottom = 8.dp).testTag("bank-scope-caption"))
            }
            SheetPad(top = false) {
                with(ScopeDetailsSheetContent(scope, t)) { Content() }
            }
        }
    }
}

@Composable
fun SourceSheetView(sheet: SourceSheet, onPage: (PrintingRow) -> Unit,
    onDownload: () -> Unit, onDismiss: () -> Unit
) {
    val t = Bl.colors
    BlSheet(onDismiss, "bank-source-sheet") {
        // A null footer leaves this sheet with no bottom button; actions go through onPage and
        // onDownload in the content.
        SheetFrame("উৎস", "bank-source-sheet", null) {
            SheetPad {
                with(SourceSheetViewContent(sheet, t, onPage, onDownload)) { Content() }
            }
        }
    }
}

@Composable
fun StartSheet(
    ui: StartSheetUi, preStartLine: String,
    onStart: () -> Unit, onDismiss: () -> Unit
) {
    val t = Bl.colors
    BlSheet(onDismiss, ui.tag) {
        SheetFrame(ui.title, ui.tag,
            { with(StartSheetCtaContent(ui, onStart, onDismiss)) { Content() } }) {
            SheetPad {
                with(StartSheetInfoContent(ui, t, preStartLine)) { Content() }
            }
        }
    }
}
