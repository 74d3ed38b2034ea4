/*
 * Builds the Compose sheets for the book board: cell type info, the boss confirmation, the list of
 * types kept out of the count, and single example question cards. TypeInfoSheet holds a per-cell
 * saveable toggle and example index that decide whether the actions, body and examples appear, and
 * it embeds ExampleCard for the chosen example. ExampleCard asks the repository's engine for
 * printed card JSON and asks again when the card is revealed. Card taps go either to a coroutine
 * that reveals the card or to a report sheet whose submission is filed in the background. Two
 * small mappers turn board and chip enums into tones and colors.
 */
package com.ixdevia.student.spike.mission

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.FlatChip
import com.ixdevia.student.spike.ui.PendingCheckPill
import com.ixdevia.student.spike.ui.board.BoardCellState
import com.ixdevia.student.spike.ui.card.PrintedCardView
import com.ixdevia.student.spike.ui.card.PrintedTap
import com.ixdevia.student.spike.ui.clean.MapBox
import com.ixdevia.student.spike.ui.clean.MapCta
import com.ixdevia.student.spike.ui.clean.MapLink
import com.ixdevia.student.spike.ui.clean.MapMeta
import com.ixdevia.student.spike.ui.clean.MapRow
import com.ixdevia.student.spike.ui.clean.MapSheet
import com.ixdevia.student.spike.ui.clean.MapTone
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.report.ReportCopy
import com.ixdevia.student.spike.ui.report.ReportKind
import com.ixdevia.student.spike.ui.report.ReportSheet
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.launch

/** Surface id passed to the engine for printed example cards. */
private const val SURFACE = "virtual-book"

/** Marker tone for a board cell state: the empty cell carries no color, each lit state
 *  keeps its own color. */
fun stateTone(state: BoardCellState): MapTone = when (state) {
    // The when is an expression over the enum with no else branch, so adding a BoardCellState
    // fails to compile until it gets a tone here.
    BoardCellState.Empty -> MapTone.Neutral
    BoardCellState.Scratch -> MapTone.Sky
    BoardCellState.Closed -> MapTone.Emerald
    BoardCellState.Reopened -> MapTone.Amber
}

/**
 * Type info for a board cell. Cell, thin and no-questions sheets all land here and
 * offer the all-books action. A syllabus-excluded type hides its actions and details
 * until "তবু দেখাও" is toggled.
 */
@Composable
internal fun TypeInfoSheet(
    sheet: BookCellSheetUi,
    repo: LearningRepository,
    snap: LearningSnapshot,
    onDismiss: () -> Unit,
    /** null = the sheet hides its practice button. */
    onPractice: (() -> Unit)?,
    onAllBooks: () -> Unit,
) {
    // True when this cell's id is in the snapshot's derived due collection; TypeInfoTags alone
    // decides how that is shown.
    val contains = snap.derived.due.contains(sheet.cellId)
    // "Show anyway" and the shown example are remembered per cell.
    val showAnyway = rememberSaveable(sheet.cellId) { mutableStateOf(false) }
    var shownExample by rememberSaveable(sheet.cellId) { mutableIntStateOf(0) }
    // Only a syllabus-excluded type can be hidden. For example, excluded=true with the toggle off
    // gives hidden=true, which drops the CTA, the body and the examples but keeps the syllabus
    // block.
    val hidden = sheet.syllabusExcluded && !showAnyway.value
    // Maps the sheet kind to the kind string handed to MapSheet, one value for each of the three
    // kinds.
    val kind = when (sheet.kind) {
        BookSheetKind.Cell -> "cell-sheet"
        BookSheetKind.Thin -> "thin-sheet"
        BookSheetKind.NoQuestions -> "no-questions-sheet"
    }
    MapSheet(
        title = sheet.title,
        onDismiss = onDismiss,
        kind = kind,
        closeLabel = "cell-sheet-close",
        cta = if (hidden) null else ({
            // The practice button needs both a practiceLabel and an onPractice callback; the
            // takeIf guarantees onPractice is non-null before the !! runs.
            sheet.practiceLabel?.takeIf { onPractice != null }?.let { label ->
                MapCta(label, onPractice!!, testTag = "cell-sheet-practice")
            }
            // The all-books button shows whenever the sheet is not hidden, and its label differs
            // only for the no-questions kind.
            MapCta(
                if (sheet.kind == BookSheetKind.NoQuestions) "সব বইয়ে পড়ো" else "সব বইয়ে এই অংশ",
                onAllBooks,
                secondary = true,
                testTag = "cell-sheet-all-books",
            )
        }),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            TypeInfoTags(sheet, contains)
        }
        // This depends on syllabusExcluded rather than hidden, so the block and its chip stay
        // visible after "show anyway" is turned on, letting the user switch it back off.
        if (sheet.syllabusExcluded) {
            Column(
                modifier = Modifier.fillMaxWidth().testTag("cell-sheet-syllabus"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "এ বছরের সিলেবাসে নেই",
                    color = Bl.colors.textMain,
                    fontWeight = FontWeight.SemiBold,
                    style = Bl.type.label,
                )
                MapMeta("অগ্রগতির হিসাব আর আয়ত্তের হিসাবে এই ধরন ধরা হয় না।")
                FlatChip(
                    "তবু দেখাও",
                    selected = showAnyway.value,
                    onClick = { showAnyway.value = !showAnyway.value },
                    testTag = "cell-sheet-show-anyway",
                )
            }
        }
        // Everything inside, including the example card, is skipped while the excluded type is
        // hidden.
        if (!hidden) {
            when (sheet.kind) {
                BookSheetKind.NoQuestions -> Column(
                    modifier = Modifier.fillMaxWidth().testTag("no-questions-reasons"),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Falls back to a fixed heading when excludedHead is null; the reason lines
                    // are listed under it either way.
                    Text(
                        sheet.excludedHead ?: "বইগুলোতে এই অংশের কোনো প্রশ্ন বসানো হয়নি",
                        color = Bl.colors.textMain,
                        style = Bl.type.body,
                    )
                    sheet.excludedLines.forEach { MapMeta("• $it") }
                }
                else -> {
                    // Cell and thin sheets reach this branch and show the explanation after
                    // passing it through BookBoardCopy.friendly.
                    sheet.explanation?.let {
                        Text(
                            BookBoardCopy.friendly(it),
                            modifier = Modifier.testTag("cell-sheet-explanation"),
                            color = Bl.colors.textMain,
                            style = Bl.type.body,
                        )
                    }
                    sheet.freshLine?.let { MapMeta(it, Modifier.testTag("cell-sheet-fresh")) }
                    sheet.notes.forEach {
                        // Skips a note equal to the syllabus heading drawn above, so that line
                        // does not appear twice.
                        if (it != "এ বছরের সিলেবাসে নেই") {
                            MapMeta(it, Modifier.testTag("cell-sheet-note"))
                        }
                    }
                    // Cell and thin sheets also list excluded reasons, but only when a head line
                    // is present.
                    if (sheet.excludedHead != null) {
                        Column(
                            modifier = Modifier.fillMaxWidth().testTag("cell-sheet-excluded"),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            MapMeta(sheet.excludedHead)
                            sheet.excludedLines.forEach { MapMeta("• $it") }
                        }
                    }
                }
            }
            // getOrNull means an empty examples list or an out-of-range index shows no box and no
            // links. With 3 examples and shownExample=1, card 1 is shown with links to 0 and 2,
            // and tapping 0 sets the index to 0.
            sheet.examples.getOrNull(shownExample)?.let { shown ->
                MapBox("এই ধরনের একটা প্রশ্ন", Modifier.testTag("cell-sheet-examples")) {
                    ExampleCard(repo, snap, shown.freshKey)
                }
                sheet.examples.indices.filter { it != shownExample }.forEach { index ->
                    MapLink(
                        sheet.examples[index].label,
                        { shownExample = index },
                        testTag = "cell-sheet-example-$index",
                    )
                }
            }
        }
        // The pending-check pill is drawn whether or not the sheet is hidden.
        if (sheet.unreviewed) PendingCheckPill()
    }
}

/**
 * The boss confirm sheet: the line, the rule box and the last result. The start
 * button shows only when a [label] is given.
 */
@Composable
internal fun BossSheet(
    boss: BookBossUi,
    result: BookBossResultUi?,
    label: String?,
    onStart: () -> Unit,
    onDismiss: () -> Unit,
) {
    MapSheet(
        title = "টপিক যাচাই",
        kind = "boss-sheet",
        onDismiss = onDismiss,
        cta = label?.let { buttonLabel ->
            {
                MapCta(
                    buttonLabel,
                    onStart,
                    testTag = "board-boss-start",
                )
            }
        },
    ) {
        Text(
            boss.line,
            modifier = Modifier.testTag("board-boss-line"),
            color = Bl.colors.textMain,
            style = Bl.type.body,
        )
        boss.second?.let { MapMeta(it, Modifier.testTag("board-boss-second")) }
        MapBox("নিয়ম") { BossRuleBody() }
        // The last-result block is shown only when a result is supplied. Its headline uses emerald
        // ink only when the result passed.
        if (result != null) {
            Column(
                modifier = Modifier.fillMaxWidth().testTag("board-boss-result"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                MapMeta("শেষ বস চ্যালেঞ্জ · ${MissionCopy.date(result.day)}")
                Text(
                    result.headline,
                    modifier = Modifier.testTag("board-boss-headline"),
                    color = if (result.passed) Bl.colors.emeraldInk else Bl.colors.textMain,
                    fontWeight = FontWeight.Bold,
                    style = Bl.type.label,
                )
                // Each part gets a row with a dot led by BossPartDot, and only the final row is
                // flagged as last.
                result.parts.forEachIndexed { index, part ->
                    MapRow(
                        title = part.label,
                        meta = part.outcome,
                        leading = { BossPartDot(part) },
                        last = index == result.parts.lastIndex,
                    )
                }
            }
        }
    }
}

/** Outcome ink for a chip tone. */
@Composable
internal fun chipInk(tone: ChipTone): Color = when (tone) {
    ChipTone.Right -> Bl.colors.emerald
    ChipTone.Guess -> Bl.colors.amber
    ChipTone.Help -> Bl.colors.sky
    // Wrong and Neutral share the chip border color, so only right, guess and help chips get a
    // distinct ink.
    ChipTone.Wrong, ChipTone.Neutral -> Bl.colors.chipBorder
}

/** Lists the given question types, one row each, with a closing note. */
@Composable
internal fun NoQuestionTypesSheet(
    rows: List<Pair<String, String?>>,
    onDismiss: () -> Unit,
) {
    MapSheet(
        title = "হিসাবের বাইরের ধরন",
        kind = "no-question-types-sheet",
        onDismiss = onDismiss,
    ) {
        Column {
            // Each pair is destructured into a title and an optional note, and the note goes in as
            // the row's meta.
            rows.forEachIndexed { index, (title, note) ->
                MapRow(
                    title = title,
                    meta = note,
                    last = index == rows.lastIndex,
                )
            }
        }
        MapMeta("যথেষ্ট প্রশ্নের সব ধরন আয়ত্ত করে পূর্ণ সৃজনশীল প্রশ্নের যাচাইয়ে সফল হলে টপিক আয়ত্ত হয়।")
    }
}

/**
 * One example question card. [PrintedCardView] renders it; a reveal goes through the
 * engine and a report opens the report sheet, with a confirmation line shown once
 * the report is sent.
 */
@Composable
internal fun ExampleCard(
    repo: LearningRepository,
    snap: LearningSnapshot,
    freshKey: String,
    modifier: Modifier = Modifier,
) {
    // The scope belongs to this composition, so reveal and report coroutines launched from it are
    // cancelled when the card leaves composition.
    val scope = rememberCoroutineScope()
    val engine = repo.engine()
    val reducedMotion = LocalReducedMotion.current
    // Only revealed is saveable and survives recreation; reportOpen and reported are plain
    // remembers that reset. All three are keyed by freshKey, so switching examples starts fresh.
    val revealed = rememberSaveable(freshKey) { mutableStateOf(false) }
    val reportOpen = remember(freshKey) { mutableStateOf(false) }
    val reported = remember(freshKey) { mutableStateOf(false) }
    val key = remember(freshKey) { ExampleCards.qKey(freshKey) }
    // The card is rebuilt only when revealed, freshKey or engine changes. The profile values and
    // reduced motion are read at build time but are not keys, so a change in them alone does not
    // refresh the card.
    val card = remember(revealed.value, freshKey, engine) {
        ExampleCards.onlyReport(
            engine.printedCard(
                q = key,
                surface = SURFACE,
                myBooks = snap.profile.myBooks,
                bilingual = snap.profile.bilingual,
                reduceMotion = reducedMotion,
                revealed = revealed.value,
            ),
        )
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The confirmation line sits above the card once reported is true and stays until freshKey
        // changes or the composable is recreated.
        if (reported.value) {
            Text(
                ReportCopy.confirmation(),
                modifier = Modifier.testTag("example-reported"),
                color = Bl.colors.emeraldInk,
                style = Bl.type.small,
            )
        }
        PrintedCardView(
            json = card,
            onTap = { tap ->
                when (tap) {
                    is PrintedTap.Reveal -> scope.launch {
                        // The revealed state is handed to revealAndRecord. If that turns it true,
                        // the remember key changes and the engine is asked again with
                        // revealed=true.
                        revealAndRecord(engine, key, repo, tap, snap, revealed)
                    }
                    is PrintedTap.Report -> reportOpen.value = true
                    else -> Unit
                }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp).testTag("example-card"),
        )
    }
    // The report sheet opens from a report tap and offers four fixed report kinds.
    if (reportOpen.value) {
        ReportSheet(
            targetLabel = "বইয়ের উদাহরণ",
            kinds = listOf(
                ReportKind.Text,
                ReportKind.Answer,
                ReportKind.Link,
                ReportKind.Other,
            ),
            onSubmit = { kind, text ->
                reportOpen.value = false
                scope.launch {
                    // The sheet is closed before this launches, and the reported state is passed
                    // along so the confirmation line can appear once filing completes.
                    fileExampleReport(repo, snap, kind, key, text, freshKey, reported)
                }
            },
            onDismiss = { reportOpen.value = false },
        )
    }
}

/** The boss rules, one line each. */
@Composable
private fun BossRuleBody() {
    // One bullet row per rule, in the order BookBoardCopy lists them.
    BookBoardCopy.BOSS_READY_RULE_LIST.forEach { MapMeta("• $it") }
}
