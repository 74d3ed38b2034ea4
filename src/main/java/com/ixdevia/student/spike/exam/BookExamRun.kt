package com.ixdevia.student.spike.exam

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.BuildConfig
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.ExamInput
import com.ixdevia.student.spike.learn.engine.ExamState
import com.ixdevia.student.spike.learn.engine.ExamView
import com.ixdevia.student.spike.learn.engine.InputUi
import com.ixdevia.student.spike.learn.engine.PrintedMarkPart
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.learn.store.Report
import com.ixdevia.student.spike.learn.store.ReportTarget
import com.ixdevia.student.spike.ui.ConfidenceChoice
import com.ixdevia.student.spike.ui.ConfidenceLabels
import com.ixdevia.student.spike.ui.ConfidenceSubmit
import com.ixdevia.student.spike.ui.ContentWidth
import com.ixdevia.student.spike.ui.card.PrintedCardView
import com.ixdevia.student.spike.ui.card.PrintedTap
import com.ixdevia.student.spike.ui.clean.ExamCta
import com.ixdevia.student.spike.ui.clean.ExamFoot
import com.ixdevia.student.spike.ui.clean.ExamLink
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.clean.ExamSegmented
import com.ixdevia.student.spike.ui.clean.ExamType
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.report.ReportCopy
import com.ixdevia.student.spike.ui.report.ReportKind
import com.ixdevia.student.spike.ui.report.ReportSheet
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * The running question: the printed card with tappable options, the flag toggle and the
 * question-grid link, then the footer. While a picked option is not yet answered the footer
 * shows the confidence picker with prev/next links; otherwise a pair of prev/next buttons.
 */
@Composable
fun ColumnScope.BookRunningBody(
    repo: LearningRepository,
    s: LearningSnapshot,
    model: ExamRunModel,
    view: ExamView.Running,
    state: ExamState,
    onSubmit: () -> Unit,
    onGrid: () -> Unit,
    onAllSeen: () -> Unit,
) {
    val colors = Bl.colors
    val header = view.header
    val choice = view.input as? InputUi.Choice
    // getOrNull keeps an index past the end of the tile list from throwing; such a question reads
    // as not flagged.
    val flagged = view.tiles.getOrNull(header.index)?.flagged == true
    // The confidence picker replaces the plain buttons only while an option is picked and this
    // question's tile is not yet marked answered; a missing tile counts as unanswered.
    val pendingAdvance = choice?.selected != null && view.tiles.getOrNull(header.index)?.answered != true

    // Parse the card only when its JSON changes.
    val card = remember(view.cardJson) { BookExam.runCard(view.cardJson) }
    // The freshKey captured by the last report tap; null while no report sheet is open.
    var reportSheetKey by rememberSaveable { mutableStateOf<String?>(null) }

    // Back to the top whenever the question changes.
    val scroll = rememberScrollState(0)
    // Keyed on the question index only, so recompositions within the same question keep the scroll
    // position. When the view is already at the top, no scroll is issued.
    LaunchedEffect(header.index) { if (scroll.value > 0) scroll.scrollTo(0) }
    // True on the final question, and also when total is zero. For example, index 9 with total 10
    // gives 10 >= 10.
    val last = header.index + 1 >= header.total

    // Opens the all-seen flow once the engine has not moved past [index] (or everything was
    // seen) and some question is still open.
    fun advanceFrom(index: Int) {
        // Reads model.view rather than the view this composition was built from, so the check sees
        // the model's current position and tiles.
        val current = model.view as? ExamView.Running ?: return
        // The all-seen flow opens only while some question is still open; if the answered question
        // was the last open one, nothing opens here.
        if ((current.allSeen || current.header.index <= index) && ExamText.hasOpen(current.tiles)) onAllSeen()
    }

    fun answer(confidence: Confidence) {
        // Captured before sending the answer, because advanceFrom compares the model's position
        // after the send with the question that was answered.
        val index = header.index
        model.send(ExamInput.Answer(confidence))
        // The confidence explanation is shown only until the first answer.
        if (!s.profile.confidenceExplained) {
            ExamData.scope.launch { repo.updateProfile { it.copy(confidenceExplained = true) } }
        }
        advanceFrom(index)
    }

    Column(
        Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.padding(top = 8.dp))
        // Option taps select the answer; report taps open the report sheet.
        PrintedCardView(
            card,
            { tap ->
                if (tap is PrintedTap.Option) {
                    model.send(ExamInput.Select(tap.label))
                } else if (tap is PrintedTap.Report) {
                    reportSheetKey = tap.freshKey
                }
            },
            Modifier.fillMaxWidth().testTag("exam-card"),
        )

        // Question-level actions under the card: flag toggle and the question-grid link.
        ContentWidth {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label shows the current flag state, and the click sends the opposite state.
                val flagTitle = if (flagged) "চিহ্ন দেওয়া" else "পরে দেখব"
                ExamLink(
                    text = flagTitle,
                    onClick = { model.send(ExamInput.Flag(!flagged)) },
                    icon = BlIcons.flag,
                    color = if (flagged) colors.amberInk else colors.textSub,
                    testTag = "exam-flag",
                )
                Spacer(Modifier.weight(1f))
                // The spoken label is 1-based. Index 0 of 25 questions is announced as question 1
                // of 25.
                val gridLabel = "প্রশ্ন %s, মোট %s। সব প্রশ্ন দেখো"
                    .format(ExamText.n(header.index + 1), ExamText.n(header.total))
                ExamLink(
                    text = "সব প্রশ্ন",
                    onClick = onGrid,
                    trailing = BlIcons.chevronRight,
                    modifier = Modifier.semantics { contentDescription = gridLabel },
                    testTag = "exam-nav-pill",
                )
            }
        }
    }

    // Sends index - 1 unconditionally. The footer keeps it unreachable on the first question by
    // hiding the link or disabling the button.
    val prev: () -> Unit = { model.send(ExamInput.Goto(header.index - 1)) }
    // On the last question this submits instead of going to an index past the end.
    val next: () -> Unit = {
        if (last) onSubmit() else model.send(ExamInput.Goto(header.index + 1))
    }

    ExamFoot(hidden = true) {
        // Both footer variants reach the same prev and next actions. Only the picker variant
        // records a confidence.
        if (pendingAdvance) {
            // The picker is marked preferred until the profile records that confidence was
            // explained, which the first answer does.
            ConfidenceSubmit(
                true,
                ConfidenceLabels.Next,
                { chosen ->
                    answer(if (chosen == ConfidenceChoice.Sure) Confidence.SURE else Confidence.GUESS)
                },
                showExplainer = !s.profile.confidenceExplained,
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // No previous link on the first question.
                if (header.index > 0) {
                    ExamLink("আগের", onClick = prev,
                        icon = BlIcons.arrowLeft, color = colors.textSub, testTag = "exam-prev")
                }
                Spacer(Modifier.weight(1f))
                ExamLink(
                    text = if (last) "জমা দাও" else "পরের",
                    onClick = next,
                    trailing = BlIcons.arrowRight, color = colors.textSub, testTag = "exam-next",
                )
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ExamCta(
                    "আগের",
                    prev,
                    Modifier.weight(1f),
                    secondary = true,
                    enabled = header.index > 0,
                    testTag = "exam-prev",
                )
                ExamCta(
                    if (last) "জমা দাও" else "পরের",
                    next,
                    Modifier.weight(1f),
                    testTag = "exam-next",
                )
            }
        }
    }

    // The sheet stays composed while a key is held; onDone clears it. Saving the key with
    // rememberSaveable lets an open sheet survive recreation. The running card does not show the
    // answer, so the answer kind is not offered.
    reportSheetKey?.let { freshKey ->
        ExamReportSheet(
            repo = repo,
            s = s,
            freshKey = freshKey,
            cardJson = card,
            answerPossible = false,
            onDone = { reportSheetKey = null },
        )
    }
}

/**
 * The CQ/SQ attempt: the printed card for the student to answer on paper, then the
 * "উত্তর লেখা শেষ" button.
 */
@Composable
fun ColumnScope.BookCqAttemptBody(
    repo: LearningRepository,
    s: LearningSnapshot,
    model: ExamRunModel,
    view: ExamView.CqAttempt,
) {
    val card = remember(view.cardJson) { BookExam.runCard(view.cardJson) }
    var reportSheetKey by rememberSaveable { mutableStateOf<String?>(null) }
    Column(
        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState(0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.padding(top = 8.dp))
        PrintedCardView(
            card,
            { tap -> if (tap is PrintedTap.Report) reportSheetKey = tap.freshKey },
            Modifier.fillMaxWidth().testTag("exam-card"),
        )
        ContentWidth {
            // Room for the student's own work sits under the card; the answer is written on paper,
            // and this screen only records that it is done.
            PrintedCardComposerPlaceholder()
        }
    }
    ExamFoot(hidden = true) {
        ExamCta(
            text = "উত্তর লেখা শেষ",
            onClick = { model.send(ExamInput.CqAttemptDone) },
            trailingIcon = BlIcons.check,
            testTag = "cq-attempt-done",
        )
    }
    reportSheetKey?.let { freshKey ->
        ExamReportSheet(
            repo = repo,
            s = s,
            freshKey = freshKey,
            cardJson = card,
            answerPossible = false,
            onDone = { reportSheetKey = null },
        )
    }
}

/**
 * The self-mark screen: the review card, a segmented mark input per part and the live total;
 * the finish button is enabled once every part has marks.
 */
@Composable
fun ColumnScope.CqPrintedMarkBody(
    repo: LearningRepository,
    s: LearningSnapshot,
    model: ExamRunModel,
    view: ExamView.CqPrintedMark,
) {
    val colors = Bl.colors
    val card = remember(view.cardJson) { BookExam.reviewCard(view.cardJson) }
    var reportSheetKey by rememberSaveable { mutableStateOf<String?>(null) }
    // With no parts at all, this is true, so the finish button is enabled with nothing marked.
    val allMarked = view.parts.all { it.marks != null }

    Column(
        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState(0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ContentWidth {
            ExamMeta(
                text = "নিজে নম্বর দিন",
                modifier = Modifier.semantics { contentDescription = "নিজে নম্বর দিন, সমাধানটা বইয়ের সঙ্গে মিলিয়ে।" },
                color = Bl.colors.textSub,
            )
        }
        PrintedCardView(
            card,
            { tap -> if (tap is PrintedTap.Report) reportSheetKey = tap.freshKey },
            Modifier.fillMaxWidth().testTag("exam-card"),
        )
        PageColumn {
            for (part in view.parts) {
                // Each part sends its own marks keyed by part.part; the total shown below comes
                // back through the view.
                PartMarks(part = part, onMark = { n -> model.send(ExamInput.CqPartMarks(part.part, n)) })
            }
        }
    }

    // The running total, the pending hint and the finish button.
    ExamFoot(hidden = true) {
        // Total and maximum come from the view rather than being summed here. For example, total 7
        // of max 10 gives "7/10" in ExamText.n form.
        val scoreNode = ExamText.n(view.total) + "/" + ExamText.n(view.max)
        Text(
            buildAnnotatedString {
                // Only the text before the first %s is used, giving the label prefix; the score is
                // appended after it in its own style.
                withStyle(SpanStyle(color = colors.textSub)) { append("নিজে দেওয়া নম্বর: %s/%s".substringBefore("%s")) }
                withStyle(SpanStyle(color = colors.textMain, fontSize = ExamType.statValue.fontSize)) { append(scoreNode) }
            },
            // The total is announced politely as it changes.
            modifier = Modifier.fillMaxWidth().testTag("mark-total")
                .semantics { liveRegion = LiveRegionMode.Polite },
            style = ExamType.rowTitle,
        )
        // The hint and the disabled button share the allMarked condition, so they appear together.
        if (!allMarked) {
            ExamMeta("সব অংশে নম্বর দিলে জমা দিতে পারবে", Modifier.testTag("mark-pending"))
        }
        ExamCta(
            text = "নম্বর জমা দাও",
            onClick = { model.send(ExamInput.CqFinish) },
            enabled = allMarked,
            testTag = "mark-finish",
        )
    }

    // The review card may show the answer, so the answer report kind is offered here.
    reportSheetKey?.let { freshKey ->
        ExamReportSheet(
            repo = repo,
            s = s,
            freshKey = freshKey,
            cardJson = card,
            answerPossible = true,
            onDone = { reportSheetKey = null },
        )
    }
}

/** One part's mark row: title and current value, then a segmented control for marks 0..max. */
@Composable
private fun PartMarks(part: PrintedMarkPart, onMark: (Int) -> Unit) {
    val colors = Bl.colors
    // Without a level name the title is the part name followed by অংশ.
    val title = part.levelName?.let { "${part.part} অংশ · $it" } ?: "${part.part} অংশ"
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                modifier = Modifier.weight(1f).semantics { heading() },
                color = colors.textMain, style = ExamType.rowTitle,
            )
            val valueColor = if (part.marks == null) colors.textSub else colors.emeraldInk
            // An unmarked part shows a placeholder instead of a value, in the muted color.
            val valueText = part.marks?.let { "%s/%s".format(ExamText.n(it), ExamText.n(part.max)) } ?: "নম্বর দাওনি"
            Text(valueText, modifier = Modifier.testTag("mark-${part.part}-value"), color = valueColor, style = ExamType.rowTitle)
        }
        ExamSegmented(
            options = (0..part.max).map { it to ExamText.n(it) },
            selected = part.marks, onSelect = onMark,
            modifier = Modifier.semantics { contentDescription = "${part.part} অংশে নিজে দেওয়া নম্বর" },
            optionTag = { v -> "mark-${part.part}-$v" },
            optionLabel = { v, _ ->
                "${part.part} অংশে ${ExamText.n(v)} নম্বর"
            },
        )
    }
}

/**
 * The report sheet for an exam card. On send it closes the sheet, builds a queued report for
 * the question named by [freshKey], saves it in the background and shows the confirmation toast.
 *
 * @param freshKey the key the card's report tap captured; parsed into the question and target.
 * @param cardJson the card whose report label heads the sheet.
 * @param answerPossible whether the answer report kind is offered.
 */
@Composable
fun ExamReportSheet(
    repo: LearningRepository,
    s: LearningSnapshot,
    freshKey: String,
    cardJson: String,
    answerPossible: Boolean,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // Answer is the only kind that depends on answerPossible; the other four are always offered,
    // in the same order.
    val kinds = if (answerPossible) {
        listOf(ReportKind.Text, ReportKind.Answer, ReportKind.Source, ReportKind.Link, ReportKind.Other)
    } else {
        listOf(ReportKind.Text, ReportKind.Source, ReportKind.Link, ReportKind.Other)
    }
    // The sheet is headed by the card's own report label, not by the question key.
    val textLabel = BookExam.reportLabel(cardJson)
    // onDone runs first, so the sheet closes before the report is built. The toast is shown right
    // after launching the save and does not wait for it. Each send gets a new random id. With no
    // papers at all, the release id is empty and the index id is null. The question and column key
    // are taken from freshKey, not from the card JSON.
    ReportSheet(
        targetLabel = textLabel,
        kinds = kinds,
        onSubmit = { kind, selectedText ->
            onDone()
            val (questionId, columnKey) = BookExam.questionOf(freshKey)
            // Prefer the paper whose bank knows the question; fall back to the first one.
            val paper = s.papers.firstOrNull { it.paper.bank.canonical.containsKey(questionId) }
                ?: s.papers.firstOrNull()
            val report = Report(
                UUID.randomUUID().toString(),
                repo.now(),
                BuildConfig.VERSION_NAME,
                paper?.paper?.releaseId ?: "",
                paper?.index?.indexId,
                kind.code,
                ReportTarget.question(questionId, columnKey),
                "session",
                selectedText,
                "queued",
            )
            ExamData.scope.launch { repo.fileReport(report) }
            Toast.makeText(context, ReportCopy.confirmation(), Toast.LENGTH_LONG).show()
        },
        onDismiss = onDone,
    )
}
