package com.ixdevia.student.spike.bank

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.Vocab
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.qbank.AliasCandidate
import com.ixdevia.student.spike.learn.qbank.QueryInput
import com.ixdevia.student.spike.learn.qbank.QueryResult
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.ui.report.ReportKind
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

fun submitSearch(
    filters: BankFilters,
    set: Set<String>,
    textState: MutableState<String>,
    uiState: MutableState<BankUi>,
    problemState: MutableState<Pair<BankProblem, BankFilters>?>,
    repository: LearningRepository,
    paper: LoadedPaper,
) {
    val text = readText(textState).trim()
    // Blank text clears the text query but keeps the filters.
    if (text.isEmpty()) {
        setUi(problemState, uiState, readUi(uiState).with(filters, null))
        return
    }
    // A parser failure, or a paper with no parser, leaves query null, so the text falls back to a
    // plain search with the current filters.
    val query = runCatching { repository.queryParser(paper.paper.paperId)?.parse(text) }.getOrNull()
    when {
        query == null -> setUi(problemState, uiState, readUi(uiState).with(filters, text))
        query.error == "INVALID_RANGE" -> {
            writeProblem(
                problemState,
                BankProblem(
                    BankProblemKind.InvalidRange,
                    "সালের শুরুটা শেষের আগে দাও",
                    null,
                    emptyList(),
                    true,
                ) to filters,
            )
        }
        // The parsed filters go with the problem, merged into the current ones, so picking a
        // candidate keeps them.
        query.candidates.isNotEmpty() -> {
            writeProblem(
                problemState,
                BankProblem(
                    BankProblemKind.Ambiguous,
                    "কোনটা বোঝাচ্ছ?",
                    null,
                    query.candidates,
                    true,
                ) to filters.merge(BankFilters.fromJson(query.filtersJson).sanitize(set)),
            )
        }
        query.routed -> {
            // Apply the routed filters and keep only the leftover words as search text.
            val leftover = query.leftover.joinToString(separator = " ").trim().ifEmpty { null }
            writeText(textState, leftover.orEmpty())
            setUi(
                problemState,
                uiState,
                readUi(uiState).with(
                    filters.merge(
                        BankFilters.fromJson(query.filtersJson).sanitize(set),
                    ),
                    leftover,
                ),
            )
        }
        else -> setUi(problemState, uiState, readUi(uiState).with(filters, text))
    }
}

private fun pickCandidate(
    set: Set<String>,
    textState: MutableState<String>,
    uiState: MutableState<BankUi>,
    problemState: MutableState<Pair<BankProblem, BankFilters>?>,
    candidate: AliasCandidate,
    filters: BankFilters,
) {
    // This builds a one-dimension filter, such as {"<dimension>": ["<id>"]}, checked against the
    // same allowed set as parsed filters.
    val narrowed = BankFilters.fromJson(
        JSONObject().put(candidate.dimension, JSONArray(listOf(candidate.id))).toString(),
    ).sanitize(set)
    writeText(textState, "")
    setUi(problemState, uiState, readUi(uiState).with(filters.merge(narrowed), null))
}

fun showAll(
    textState: MutableState<String>,
    uiState: MutableState<BankUi>,
    problemState: MutableState<Pair<BankProblem, BankFilters>?>,
) {
    writeText(textState, "")
    setUi(
        problemState,
        uiState,
        readUi(uiState).with(BankFilters(), null).copy(presetApplied = false),
    )
}

/** Load the data a sheet shows: years, counts and the practice set. */
private fun openSheet(
    scope: CoroutineScope,
    countsState: MutableState<Map<String, Int>>,
    controller: BankController,
    filters: BankFilters,
    yearsState: MutableState<List<Int>>,
    sheetState: MutableState<BankSheet?>,
    vocab: Vocab,
    practiceState: MutableState<Pair<List<String>, Int>?>,
    uiState: MutableState<BankUi>,
    repository: LearningRepository,
    engine: BookEngine,
    sheet: BankSheet,
) {
    // Clear the counts first so a newly opened sheet never shows counts left over from the
    // previous one.
    writeCounts(countsState, emptyMap())
    // The year sheet opens only after its years have loaded. Every other sheet opens at once and
    // fills its counts in later.
    if (sheet == BankSheet.Year) {
        scope.launch {
            val years = withContext(Dispatchers.Default) { loadYears(controller = controller, filters = filters) }
            writeYears(yearsState, years)
            writeSheet(sheetState, sheet)
        }
        return
    }
    writeSheet(sheetState, sheet)
    scope.launch {
        val counts = withContext(Dispatchers.Default) {
            loadCounts(
                sheet = sheet,
                controller = controller,
                base = filters,
                vocab = vocab,
            )
        }
        writeCounts(countsState, counts)
        if (sheet == BankSheet.Practice) {
            // Reset to null so the old practice set is not shown while the new one loads.
            writePractice(practiceState, null)
            // The query is read before the background load, so the practice set matches the query
            // as it stood when the sheet opened.
            val opened = readUi(uiState).query
            val practice = withContext(Dispatchers.Default) {
                loadPractice(
                    controller = controller,
                    query = opened,
                    repository = repository,
                    engine = engine,
                )
            }
            writePractice(practiceState, practice)
        }
    }
}

private fun readFlag(flagState: MutableState<Boolean>): Boolean = flagState.value

private fun writeFlag(flagState: MutableState<Boolean>, value: Boolean) {
    flagState.value = value
}

private fun onApplyFilters(
    preset: GoalPreset?,
    sheetState: MutableState<BankSheet?>,
    uiState: MutableState<BankUi>,
    problemState: MutableState<Pair<BankProblem, BankFilters>?>,
    f: BankFilters,
) {
    writeSheet(sheetState, null)
    setUi(
        problemState,
        uiState,
        readUi(uiState).with(f).copy(presetApplied = preset != null && preset.appliedIn(f)),
    )
}

private fun onOpenPrinting(
    navigator: Navigator,
    sheetState: MutableState<BankSheet?>,
    p: PrintingRow,
) {
    writeSheet(sheetState, null)
    navigator.push(Route.BookReader(p.lineRef, p.bookId, p.editionId))
}

private fun onOpenBookTab(
    navigator: Navigator,
    sheetState: MutableState<BankSheet?>,
) {
    writeSheet(sheetState, null)
    navigator.push(Route.Tab(MainTab.Book))
}

private fun onReport(
    sheet: BankSheet,
    scope: CoroutineScope,
    sheetState: MutableState<BankSheet?>,
    repository: LearningRepository,
    paper: LoadedPaper,
    snackbarState: SnackbarHostState,
    kind: ReportKind,
    note: String?,
) {
    writeSheet(sheetState, null)
    // This cast throws unless the sheet is a Report sheet, so this handler must only be wired to
    // that sheet.
    val key = BankKeys.parse((sheet as BankSheet.Report).freshKey)
    scope.launch {
        sendReport(key, repository, paper, kind, note, snackbarState)
    }
}

private fun onStartPractice(
    navigator: Navigator,
    filters: BankFilters,
    practiceState: MutableState<Pair<List<String>, Int>?>,
    sheetState: MutableState<BankSheet?>,
    uiState: MutableState<BankUi>,
) {
    // If no practice set has loaded, the sheet still closes but no session starts.
    val ids = readPractice(practiceState)?.first ?: emptyList()
    writeSheet(sheetState, null)
    if (ids.isNotEmpty()) {
        navigator.push(
            Route.Session(
                SessionRequest.BankPractice(
                    QueryInput(
                        filters.toJson(),
                        readUi(uiState).text,
                        null,
                        readUi(uiState).sort,
                        null,
                        null,
                    ).toJson(),
                    ids,
                ).toJson(),
            ),
        )
    }
}

private fun onStartMock(
    navigator: Navigator,
    filters: BankFilters,
    sheetState: MutableState<BankSheet?>,
    uiState: MutableState<BankUi>,
) {
    writeSheet(sheetState, null)
    // The sheet closes either way, but the exam setup opens only when the current result allows a
    // mock.
    if (readUi(uiState).mockAllowed) {
        navigator.push(Route.ExamSetup("mcq", "bank", filters.toJson()))
    }
}

private fun sortOptions(ui: BankUi, r: QueryResult): List<Pair<String, String>> = buildList {
    // Relevance is offered only while there is search text, and most-asked only when the result
    // has frequency data.
    if (ui.text != null) {
        add("relevance" to "মিল আগে")
    }
    add("newest" to "নতুন আগে")
    if (r.frequency) {
        add("most-asked" to "বেশিবার এসেছে")
    }
}

/**
 * Null or unknown keys get the newest-first label, which matches the default option.
 */
private fun sortLabel(key: String?): String = when (key) {
    "relevance" -> "মিল আগে"
    "most-asked" -> "বেশিবার এসেছে"
    else -> "নতুন আগে"
}

/** Run [block] on the default dispatcher; failures other than cancellation become a failed result. */
private suspend fun <T> offMain(block: () -> T): Result<T> = try {
    Result.success(withContext(Dispatchers.Default) { block() })
} catch (error: CancellationException) {
    // Rethrow cancellation so that cancelling the scope stops the caller instead of being reported
    // as a failed result.
    throw error
} catch (error: Exception) {
    Result.failure(error)
}
