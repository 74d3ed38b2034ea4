/*
 * Builds the exam setup screen for one format. ExamSetupScreen resolves the format code and hands
 * BookSetupContent the repository and snapshot it gets from ExamDataGate. BookSetupContent keeps
 * the chosen topics, source, paper, length, timer and open sheet in saveable state. It computes
 * the scope's question supply on a background dispatcher and derives from it the effective length
 * and whether Start is enabled. Start runs in ExamData.scope: it finishes any earlier run, starts
 * and commits the new one through the driver, then navigates to it. The topic sheet and
 * SourceSheet write into the same state and reset the length to -1, which makes it fall back to
 * the default.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.app.LocalExamSetupExtras
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.bookdata.ExamPaper
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.engine.ExamSource
import com.ixdevia.student.spike.learn.engine.ExamView
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.clean.ExamCta
import com.ixdevia.student.spike.ui.clean.ExamFoot
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.clean.ExamPick
import com.ixdevia.student.spike.ui.clean.ExamRow
import com.ixdevia.student.spike.ui.clean.ExamSectionLabel
import com.ixdevia.student.spike.ui.clean.ExamSheetHead
import com.ixdevia.student.spike.ui.clean.ExamTopBar
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.sheet.BlSheet
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keys held by the sheet state. The when block at the end of BookSetupContent opens the sheet that
 * matches the key, and null means no sheet is open.
 */
private const val SHEET_SOURCES = "sources"
private const val SHEET_TOPICS = "topics"

/**
 * Setup screen for one exam format. The form lives in [BookSetupContent].
 */
@Composable
fun ExamSetupScreen(nav: Navigator, formatCode: String) {
    // A WRITTEN code, like an unknown one, falls back to MCQ.
    val format = ExamFormat.of(formatCode)
        ?.let { if (it == ExamFormat.WRITTEN) null else it }
        ?: ExamFormat.MCQ
    // The trailing lambda receives a repository and a snapshot and renders the form with the
    // resolved format. The title and crumbs match the ones the form passes to its own top bar.
    ExamDataGate(
        ExamText.formatTitle(format),
        onBack = { nav.pop() },
        skeleton = SkeletonKind.List,
        tag = "exam-setup",
        crumbs = listOf("পরীক্ষা"),
    ) { repo, s ->
        BookSetupContent(nav, repo, s, format)
    }
}

/**
 * The exam setup form: topic scope, question source, length, timer and
 * rules, with Start in the foot bar. Starting while another run is
 * active first finishes that run in the same coroutine.
 */
@Composable
internal fun BookSetupContent(
    nav: Navigator,
    repo: LearningRepository,
    s: LearningSnapshot,
    format: ExamFormat,
) {
    val appColors = Bl.colors
    val extras = LocalExamSetupExtras.current
    val config = configOf(s)
    val goal = BookExam.goal(config, s.profile)
    // The rules are recomputed only when config or goal changes, and rule is the entry for this
    // format's code.
    val rules = remember(config, goal) { config.rulesFor(goal) }
    val rule = rules.format(format.code)

    // The topic pool: every course topic except those in chapters
    // without content.
    val pool = remember(s.course) {
        // A topic is kept when its chapter has content or when chapterOfTopic returns null,
        // because of the `?: true` fallback. The pool follows the course's topic order.
        s.course.topicsInOrder
            .filter { s.course.chapterOfTopic(it.topicId)?.hasContent ?: true }
            .map { it.topicId }
    }
    // Chosen topics; the whole pool by default.
    val chosenState = rememberSaveable { mutableStateOf(pool) }
    // The state object is kept alongside the delegate so it can be handed to SetupSectionsColumn,
    // which shares it with this screen.
    var chosen by chosenState
    val sources = remember(format, goal, s.papers, extras) {
        // Keyed on everything the source list depends on, so a change in papers or extras rebuilds
        // the choices.
        BookExam.sources(format, goal, s.papers, extras)
    }
    // Chosen source code; starts from [BookExam.initialSource].
    var srcCode by rememberSaveable {
        // Stored as a code string so it survives saved-state restoration.
        mutableStateOf(BookExam.initialSource(extras, sources).code)
    }
    // Falls back to ALL when the saved code is unknown or no longer among the offered sources, for
    // example after the source list changes.
    val src = ExamSource.of(srcCode)
        ?.takeIf { c -> sources.any { it.source == c } } ?: ExamSource.ALL
    // Complete papers for the one-paper source.
    val papers = remember(s.papers, goal, format) {
        BookExam.completePapers(s.papers, goal, format)
    }
    var paperId by rememberSaveable {
        // May be null. With the one-paper source, a null paper keeps canStart false.
        mutableStateOf(BookExam.initialPaper(extras, papers))
    }
    val sheetState = rememberSaveable { mutableStateOf<String?>(null) }
    var sheet by sheetState
    // -1 means the user has made no length choice, so effLen uses BookExam.defaultLength. It is
    // kept as a state object so SetupSectionsColumn and SupplyLengthSegment can reset or set it.
    val lengthState = rememberSaveable { mutableIntStateOf(-1) }
    var length by lengthState
    var timer by rememberSaveable { mutableStateOf(true) }
    // Plain remember, not saveable. It blocks a second Start tap until the launched coroutine
    // finishes.
    var starting by remember { mutableStateOf(false) }
    val active = ExamData.active(s)

    val scroll = rememberScrollState()

    // The scope's question supply, computed off the main thread and
    // recomputed whenever its inputs change; while null, Start stays
    // disabled.
    val probe = produceState<SetupSupply?>(null, s.derived, s.profile, chosen, src, paperId, format) {
        // The computation runs on Dispatchers.Default. The initial null lasts until the first
        // result is assigned.
        value = withContext(Dispatchers.Default) {
            computeSetupSupply(repo, format, s, goal, chosen, paperId, src, extras)
        }
    }.value
    // While the probe is null, the supply counts as 0, which also keeps canStart false.
    val supply = probe?.supply ?: 0
    val offered = remember(config) { BookExam.offeredCounts(config) }
    // MCQ trace: before the probe arrives, a length of 25 is shown as 25, and -1 shows the default
    // with no cap. After the probe, with supply 20, a length of 15 stays 15, but 30 or -1 becomes
    // defaultLength(offered, 20). For CQ the length is 1 whenever any supply exists, else 0.
    val effLen = if (format == ExamFormat.MCQ) {
        when {
            probe == null -> if (length > 0) length else
                BookExam.defaultLength(offered, Int.MAX_VALUE)
            length in 1..supply -> length
            else -> BookExam.defaultLength(offered, supply)
        }
    } else {
        if (supply > 0) 1 else 0
    }
    // Every condition must hold. The one-paper source also needs a chosen paper.
    val canStart = probe != null && chosen.isNotEmpty() &&
        supply > 0 && effLen > 0 && !starting &&
        (src != ExamSource.ONE_PAPER || paperId != null)

    // CQ minutes come from the rule alone. MCQ minutes scale with effLen, which is coerced to at
    // least 1 so a zero length still yields a figure.
    val minutes = if (format == ExamFormat.CQ) BookExam.cqMinutes(rule) else
        BookExam.mcqMinutes(rule, effLen.coerceAtLeast(1))
    // The foot sits outside the weighted scrolling column, so Start stays visible while the form
    // scrolls.
    Column(
        Modifier
            .fillMaxSize()
            .background(appColors.canvas)
            .testTag("exam-setup"),
    ) {
        ExamTopBar(ExamText.formatTitle(format), { nav.pop() }, crumbs = listOf("পরীক্ষা"))
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll),
        ) {
        PageColumn {
            // Shown whenever the snapshot has an active run. Starting a new run settles that run
            // first, as the Start handler below does.
            if (active != null) {
                ToneLine(
                    "আগের একটা মডেল টেস্ট এখনো চলছে। নতুনটা শুরু করলে ওটার উত্তরগুলো জমা হয়ে যাবে।",
                    NoteTone.Amber,
                    icon = BlIcons.timer,
                    tag = "setup-active-note",
                )
            }
            // Topic scope: chapter chips and a link to the topic checklist.
            Group { SetupSectionsColumn(s, pool, sheetState, probe, supply, format, src, chosenState, lengthState)(this) }
            // Length, MCQ only.
            if (format == ExamFormat.MCQ) {
                Group { SupplyLengthSegment(probe, supply, offered, effLen, lengthState)(this) }
            }
            // Timer, rules and notes.
            Column {
                // The title shows the minutes only while the timer is on.
                val m = if (timer) "সময়: %s".format(ExamText.minutesText(minutes)) else "সময় ধরা নেই"
                // Three subtitles: untimed, timed CQ (moves on to self-marking when time runs out)
                // and timed MCQ (per-question pace and auto-submit).
                val d = if (!timer) "নিজের গতিতে — চাইলে ঘড়ি চালু করো" else
                    if (format == ExamFormat.CQ) "সময় শেষ হলে বইয়ের উত্তর দেখে নম্বর দেওয়ার ধাপে যাবে" else
                        "প্রতি প্রশ্নে %s · শেষ হলে নিজে থেকেই জমা হবে".format(BookExam.perQuestion(rule))
                ExamRow(title = m, sub = d,
                    lead = { Icon(BlIcons.timer, contentDescription = null) },
                    onClick = { timer = !timer },
                    trailing = { Switch(checked = timer, onCheckedChange = null) },
                    tag = "setup-timer")
                // MCQ shows the penalty text, and CQ shows the self-marking rule. Both carry the
                // same rules line as subtitle.
                if (format == ExamFormat.MCQ)
                    ExamRow(BookExam.penaltyText(BookExam.penalty(rule)),
                        sub = BookExam.rulesLine(config, rules),
                        lead = {},
                        tag = "setup-rules-penalty", subTag = "setup-rules-line")
                else ExamRow(
                    "নম্বর: বইয়ের উত্তর দেখে প্রতিটি অংশে নিজে দেবে",
                    sub = BookExam.rulesLine(config, rules),
                    lead = {},
                    tag = "setup-rules", subTag = "setup-rules-line",
                )
                ExamRow(
                    title = if (format == ExamFormat.CQ)
                        "১টি পূর্ণ সৃজনশীল, যার কোনো অংশ আগে দেখোনি"
                    else "শুধু বইয়ের ছাপা প্রশ্ন",
                    sub = if (format == ExamFormat.CQ)
                        "বইয়ের একটা পূর্ণ সৃজনশীল প্রশ্ন আসবে, যার কোনো অংশ তুমি আগে দেখোনি। খাতায় লিখবে, তারপর বইয়ের উত্তর দেখে প্রতিটি অংশে নিজে নম্বর দেবে।"
                    else "এখানে দেখা প্রশ্ন ১৪ দিন বোর্ডে নতুন হিসেবে আসবে না",
                    lead = {},
                    // A divider only when another row follows.
                    showDivider = probe != null && supply > 0 &&
                        BookExam.capped(probe.eligible, supply) || sources.isNotEmpty(),
                    tag = if (format == ExamFormat.CQ) "setup-cq-note"
                    else "setup-printed",
                    subTag = "setup-prestart",
                )
                // Same condition as the first half of the divider check above, so the divider and
                // this row appear together.
                if (probe != null && supply > 0 &&
                    BookExam.capped(probe.eligible, supply)
                ) {
                    ExamRow("বোর্ডের জন্য কিছু প্রশ্ন রেখে দেওয়া হলো",
                        lead = {},
                        showDivider = sources.isNotEmpty(),
                        tag = "setup-capped")
                }
                if (sources.isNotEmpty()) {
                    // The fallback label covers an src with no matching entry, since src can fall
                    // back to ALL even when ALL is not listed.
                    val label = sources.firstOrNull { it.source == src }?.label
                        ?: "সব ছাপা প্রশ্ন"
                    // The paper label is added only for the one-paper source with a matching
                    // paper. listOfNotNull drops the null, giving either "label" or "label ·
                    // paper".
                    val extra = if (src == ExamSource.ONE_PAPER)
                        papers.firstOrNull { it.examPaperId == paperId }
                            ?.let { BookExam.paperLabel(s.papers, it) }
                    else null
                    val presentation = listOfNotNull(label, extra)
                        .joinToString(" · ")
                    ExamRow(
                        title = "প্রশ্নের উৎস",
                        sub = presentation,
                        lead = {},
                        onClick = { sheet = SHEET_SOURCES },
                        showDivider = false,
                        tag = "setup-source-row",
                        subTag = "setup-source-value",
                    )
                }
            }
        }
        }
        ExamFoot(hidden = nav.bottomBarHidden) {
            ExamCta(
                // The timed duration is shown on Start itself.
                if (timer) "শুরু করো · %s".format(ExamText.minutesText(minutes)) else "শুরু করো",
                onClick = {
                    if (!canStart) return@ExamCta
                    starting = true
                    ExamData.scope.launch {
                        val driver = repo.examDriver()
                        // Finish the previous active run before starting
                        // the new one.
                        repo.loadExam()?.let { prior ->
                            for (settled in ExamRunModel.finishAll(driver, prior)) {
                                ExamRunModel.commitRevealFirst(repo, settled)
                            }
                        }
                        val started = driver.start(
                            format,
                            BookExam.config(chosen, effLen, timer, src, extras, paperId),
                        )
                        repo.commitExam(started)
                        val id = ExamData.examId(started.state)
                        // Navigation happens only for a run that has an id and is not already
                        // submitted. Otherwise the user stays on setup.
                        if (id != null && started.view !is ExamView.Submitted) {
                            // Replace the setup screen with the new run.
                            if (nav.current is Route.ExamSetup) nav.pop()
                            nav.push(Route.ExamRun(id))
                        }
                        starting = false
                    }
                },
                enabled = canStart, testTag = "setup-start",
            )
        }
    }

    // The open sheet, if any.
    when (sheet) {
        SHEET_TOPICS -> BlSheet(
            { sheet = null }, "setup-topics-sheet",
        ) {
            ExamSheetHead("কোন টপিক থেকে?", { sheet = null })
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(start = 18.dp, end = 18.dp, bottom = 22.dp),
            ) {
                for (id in pool) {
                    // Ids whose topic lookup returns null are skipped rather than shown.
                    val topic = s.course.topic(id) ?: continue
                    CheckRow(
                        topic.title, id in chosen, tag = "setup-topic-$id",
                        // Adding keeps the pool's order; any change resets
                        // the length to its default.
                        onToggle = { yes ->
                            chosen = if (yes)
                                pool.filter { it in chosen || it == id }
                            else chosen - id
                            length = -1
                        },
                    )
                }
                // Only closes the sheet. Each toggle has already updated the chosen topics.
                ExamCta("ঠিক আছে", { sheet = null },
                    modifier = Modifier.padding(top = 12.dp), testTag = "setup-topics-done")
            }
        }
        // Both source and paper changes reset the length, because the supply they lead to may
        // differ.
        SHEET_SOURCES -> SourceSheet(
            s = s,
            sources = sources,
            current = src,
            papers = papers,
            paperId = paperId,
            onSource = { srcCode = it.code; length = -1 },
            onPaper = { paperId = it; length = -1 },
            onDismiss = { sheet = null },
        )
    }
}

/** Why the chosen scope has no questions to start with. */
internal fun emptyReason(format: ExamFormat, source: ExamSource): String =
    if (format == ExamFormat.CQ) "না-দেখা পূর্ণ সৃজনশীল প্রশ্ন নেই"
    else if (source == ExamSource.ALL) "তোমার বইগুলোতে অ্যাপ নিজে মেলাতে পারে এমন MCQ এখনো নেই"
    else "এই উৎসে অ্যাপ নিজে মেলাতে পারে এমন MCQ এখনো নেই"

/** Sheet for picking the question source and, for one paper, the paper. */
@Composable
private fun SourceSheet(
    s: LearningSnapshot,
    sources: List<SourceChoice>,
    current: ExamSource,
    papers: List<ExamPaper>,
    paperId: String?,
    onSource: (ExamSource) -> Unit,
    onPaper: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissing the sheet, by gesture, the head or the done button, calls the same onDismiss.
    BlSheet(onDismiss, "setup-sources-sheet") {
        ExamSheetHead("প্রশ্নের উৎস", onDismiss)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(start = 18.dp, end = 18.dp, bottom = 22.dp)
                .semantics { paneTitle = "প্রশ্নের উৎস" },
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // selectableGroup lets accessibility services treat the picks below as one set of
            // single choices.
            Column(
                Modifier.selectableGroup()
                    .testTag("setup-sources"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                for (choice in sources) {
                    // Exactly one pick is marked selected when current is among the sources. If it
                    // is not, none is.
                    ExamPick(
                        title = choice.label,
                        sub = choice.helper,
                        selected = choice.source == current,
                        onClick = { onSource(choice.source) },
                        tag = "setup-source-${choice.source.code}",
                    )
                }
            }
            // The paper list appears only for the one-paper source and only when complete papers
            // exist. Selection is matched by paper id.
            if (current == ExamSource.ONE_PAPER && papers.isNotEmpty()) {
                ExamSectionLabel("কোন প্রশ্নপত্র?")
                ExamMeta("শুধু যেসব প্রশ্নপত্র পুরোটা আমাদের কাছে আছে")
                for (p in papers) {
                    val paperLabel = BookExam.paperLabel(s.papers, p)
                    ChoiceChip(
                        label = paperLabel,
                        selected = p.examPaperId == paperId,
                        onClick = { onPaper(p.examPaperId) },
                        modifier = Modifier.fillMaxWidth(),
                        tag = "setup-paper-${p.examPaperId}",
                    )
                }
            }
            // Picking a source or paper does not close the sheet by itself. Only this button, the
            // head or a dismiss gesture does.
            ExamCta("ঠিক আছে", onDismiss, testTag = "setup-sources-done")
        }
    }
}
