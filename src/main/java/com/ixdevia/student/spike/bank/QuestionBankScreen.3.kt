package com.ixdevia.student.spike.bank

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.ui.card.PrintedTap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private fun readUi(state: MutableState<BankUi>): BankUi = state.value

private fun readText(state: MutableState<String>): String = state.value

private fun readPage(state: MutableState<BankPage?>): BankPage? = state.value

private fun readBool(state: MutableState<Boolean>): Boolean = state.value
private fun writeBool(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHeaderPx(state: MutableIntState): Int = state.intValue

private fun readProblemFilters(state: MutableState<Pair<BankProblem, BankFilters>?>): Pair<BankProblem, BankFilters>? = state.value

private fun readInteger(state: MutableState<Int?>): Int? = state.value

private fun readSheet(state: MutableState<BankSheet?>): BankSheet? = state.value

private fun readCountMap(state: MutableState<Map<String, Int>>): Map<String, Int> = state.value

private fun readIntList(state: MutableState<List<Int>>): List<Int> = state.value

private fun readStringListPair(state: MutableState<Pair<List<String>, Int>>): Pair<List<String>, Int> = state.value

private fun readIndex(state: MutableIntState): Int = state.intValue

private fun readNullableInt(state: MutableState<Int?>): Int? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPaging(state: MutableState<Boolean>): Boolean = state.value
private fun writePaging(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setUi(
    listDoc: MutableState<Pair<BankProblem, BankFilters>?>,
    ui: MutableState<BankUi>,
    value: BankUi,
) {
    // The cached (problem, filters) pair is dropped before the new UI state is written, so it is
    // never paired with a different state.
    writeProblemFilters(listDoc, null); writeUi(ui, value)
}

/** Fetch [number] (off the main thread) and reset into it; no-op while another fetch is in flight. */
private fun goPage(
    scope: CoroutineScope,
    paging: MutableState<Boolean>,
    ui: MutableState<BankUi>,
    controller: BankController,
    outerScroll: ScrollState,
    pageDoc: MutableState<BankPage?>,
    restoreScroll: MutableState<Int?>,
    headerHeightPx: MutableIntState,
    number: Int,
) {
    // The flag is set before the coroutine starts and cleared only in the finally block, so
    // repeated More taps start one fetch at a time, and a failed fetch does not leave paging stuck
    // on.
    if (readPaging(paging)) return
    // The query is read now, so the page returned matches the filters at tap time even if they
    // change during the fetch.
    val query = readUi(ui).query
    writePaging(paging, true)
    scope.launch {
        try {
            // Only a success changes state; a failure keeps the current page, focus and scroll.
            offMain { controller.page(query, number) }.onSuccess { p ->
                // The list IS the content here, so always start a (filters, page) at its top.
                writePage(pageDoc, p)
                // A new page drops any saved list position, so a later unfocus cannot jump back
                // into the previous page.
                writeInteger(restoreScroll, null)
                writeUi(ui, readUi(ui).copy(pageNumber = p.number, focus = null))
                // Scrolling to the header height lands on the first item just below the header,
                // not on the header itself.
                outerScroll.scrollTo(readHeaderPx(headerHeightPx))
            }
        } finally { writePaging(paging, false) }
    }
}

private fun reveal(                          // a Reveal tap: record it unless worked example, then build the card off-thread
    scope: CoroutineScope,
    engine: BookEngine,
    repository: LearningRepository,
    listDoc: BankListDoc.Doc?,
    outerScroll: ScrollState,
    shelf: List<MyBook>,
    bilingual: Boolean,
    reduce: Boolean,
    ui: MutableState<BankUi>,
    restoreScroll: MutableState<Int?>,
    freshKey: String,
    rowMovements: List<String>,
) {
    val key = BankKeys.parse(freshKey) ?: return
    scope.launch {
        // A worked example is not recorded as a reveal.
        if (!engine.workedExample(key)) {
            val ev = engine.revealEvent(key, rowMovements, "bank", repository.now(), repository.clock.zone())
            repository.recordReveal(ev)
        }
        val card = withContext(Dispatchers.Default) {
            engine.printedCard(key, "bank", shelf, bilingual, reduce)
        }
        // Focus swaps to the revealed card only when its source differs from the one the list item shows.
        val inPage = listDoc?.json?.let { BankListDoc.item(it, freshKey) }
        // There is no swap while a card is already focused, or when the key is not on the loaded
        // page.
        val swap = readUi(ui).focus == null && inPage != null &&
            !BankListDoc.sameSource(inPage.optJSONObject("source"), JSONObject(card).optJSONObject("source"))
        // Remember the list position on the first swap only.
        if (swap && readNullableInt(restoreScroll) == null) {
            writeInteger(restoreScroll, outerScroll.value)
        }
        // UI state is read again here because it may have changed while the card was built.
        val ui2 = readUi(ui)
        writeUi(ui, ui2.copy(
            revealed = (ui2.revealed + freshKey).distinct(),
            focus = if (swap) freshKey else ui2.focus,
        ))
    }
}

private fun openSource(paper: LoadedPaper, sheet: MutableState<BankSheet?>, freshKey: String) {
    val key = BankKeys.parse(freshKey) ?: return
    BankSources.build(paper.paper, key)?.let { writeSheet(sheet, BankSheet.Source(it)) }
}

private fun openReport(
    listDoc: BankListDoc.Doc?,
    engine: BookEngine,
    shelf: List<MyBook>,
    bilingual: Boolean,
    reduce: Boolean,
    sheet: MutableState<BankSheet?>,
    freshKey: String,
) {
    // The loaded page item's source is used first; the fallback builds the card on the calling
    // thread.
    val source = listDoc?.json?.let { BankListDoc.item(it, freshKey)?.optJSONObject("source") }
        ?: BankKeys.parse(freshKey)?.let {
            JSONObject(engine.printedCard(it, "bank", shelf, bilingual, reduce))
                .optJSONObject("source")
        }
    writeSheet(sheet, BankSheet.Report(freshKey, BankReport.targetLabel(source)))
}

private fun onTap(
    outerScroll: ScrollState,
    rowById: Map<String, PrintingRow>,
    navigator: Navigator,
    scope: CoroutineScope,
    engine: BookEngine,
    repository: LearningRepository,
    listDoc: BankListDoc.Doc?,
    shelf: List<MyBook>,
    bilingual: Boolean,
    reduce: Boolean,
    ui: MutableState<BankUi>,
    restoreScroll: MutableState<Int?>,
    paper: LoadedPaper,
    sheet: MutableState<BankSheet?>,
    pageDoc: MutableState<BankPage?>,
    paging: MutableState<Boolean>,
    controller: BankController,
    headerHeightPx: MutableIntState,
    tap: PrintedTap,
) {
    when (tap) {
        is PrintedTap.Reveal -> reveal(scope, engine, repository, listDoc, outerScroll, shelf, bilingual, reduce, ui, restoreScroll, tap.freshKey, tap.parts)
        is PrintedTap.Source -> openSource(paper, sheet, tap.freshKey)
        is PrintedTap.Report -> openReport(listDoc, engine, shelf, bilingual, reduce, sheet, tap.freshKey)
        // Remember the list position before the first focus, then focus the tapped card.
        is PrintedTap.Open -> {
            // Only the first open saves the position, so opening another card while one is focused
            // keeps the original list spot.
            if (readUi(ui).focus == null) writeInteger(restoreScroll, outerScroll.value)
            writeUi(ui, readUi(ui).copy(focus = tap.freshKey))
        }
        // Open the line in the reader, with its book and edition when a row matches it.
        is PrintedTap.Line -> {
            // When several rows share the line reference, the first match supplies the book and
            // edition.
            val grant = rowById.values.firstOrNull { it.lineRef == tap.ref }
            if (grant != null) navigator.push(Route.BookReader(grant.lineRef, grant.bookId, grant.editionId))
            else navigator.push(Route.BookReader(tap.ref))
        }
        // This does nothing when no page is loaded or the last page is shown.
        PrintedTap.More -> readPage(pageDoc)
            ?.takeIf { it.hasNext }
            ?.let { goPage(scope, paging, ui, controller, outerScroll, pageDoc, restoreScroll, headerHeightPx, it.number + 1) }
        PrintedTap.SolutionNext, is PrintedTap.Section -> Unit
        is PrintedTap.Chip, is PrintedTap.Option -> Unit
    }
}
