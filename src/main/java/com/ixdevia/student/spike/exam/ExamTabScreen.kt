/*
 * Renders the exam tab and runs the background exam actions it triggers. The entry point hands a
 * title, a skeleton kind and a tag to ExamDataGate, along with two renderers: one for a book
 * without content and one for a book with content, each given the repository and a
 * LearningSnapshot. The content page derives config, goal and rules from the snapshot. It loads
 * format availability on Dispatchers.Default into a state holder and picks one of three top
 * sections: a running exam, a recommended format or a neutral line. Goal and submit sheets are
 * driven by saveable boolean flags, and their actions launch on ExamData.scope. The suspend
 * helpers near the end each reload the saved exam from the repository, resume it through
 * ExamData.driver, and commit the resulting transitions with ExamRunModel.commitRevealFirst.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.config.ConfigDefaults
import com.ixdevia.student.spike.learn.config.ExamRules
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.engine.ExamAvailability
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.engine.ExamView
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.clean.ExamCta
import com.ixdevia.student.spike.ui.clean.ExamEyebrow
import com.ixdevia.student.spike.ui.clean.ExamEyebrowTone
import com.ixdevia.student.spike.ui.clean.ExamHero
import com.ixdevia.student.spike.ui.clean.ExamIcons
import com.ixdevia.student.spike.ui.clean.ExamLeadIcon
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.clean.ExamRow
import com.ixdevia.student.spike.ui.clean.ExamSheetHead
import com.ixdevia.student.spike.ui.clean.ExamTone
import com.ixdevia.student.spike.ui.clean.ExamTopBar
import com.ixdevia.student.spike.ui.clean.ExamType
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.sheet.BlSheet
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The effective runtime config: the loaded one, else the shipped interim default. */
fun configOf(s: LearningSnapshot): ProductConfig = s.config ?: ConfigDefaults.INTERIM

/**
 * Uses the same "exam-tab" tag and list skeleton as the page roots below, and both renderers
 * receive the repository and snapshot that ExamDataGate supplies.
 */
@Composable
fun ExamTabScreen(nav: Navigator) {
    ExamDataGate(
        "পরীক্ষা",
        null,
        SkeletonKind.List,
        "exam-tab",
        otherState = { repo, s -> NoContentExamTab(nav, repo, s) },
        content = { repo, s -> BookExamTab(nav, repo, s) },
    )
}

/** The exam tab once the book has content: the goal pill, the running exam or the recommended
 * shape, the format rows, the question bank, past exams, calibration and readiness. Format
 * availability is loaded off the main thread; until it lands the format rows show placeholders. */
@Composable
fun BookExamTab(nav: Navigator, repo: LearningRepository, s: LearningSnapshot) {
    val c = Bl.colors
    val config = configOf(s)
    val goal = BookExam.goal(config, s.profile)
    // Rules are recomputed only when the config or the goal changes, not on every snapshot.
    val rules = remember(config, goal) { config.rulesFor(goal) }
    // Topic ids depend only on the course, so a new snapshot with the same course reuses them.
    val topics = remember(s.course) { BookExam.topicIds(s.course) }
    // Format availability is loaded off the main thread.
    val availability = remember { mutableStateOf<Map<ExamFormat, ExamAvailability>?>(null) }
    // Restarting on derived, profile or topics cancels the running load. The state is not reset to
    // null, so after the first load the rows keep the previous map rather than returning to
    // placeholders. withContext resumes on the effect's dispatcher before the assignment, so the
    // state is written off the background thread.
    LaunchedEffect(s.derived, s.profile, topics) {
        availability.value = withContext(Dispatchers.Default) { loadExamAvailability(repo, topics) }
    }
    val events = ExamData.events(s)
    // Keyed on events, course and papers; the cell lookup from ExamData.cellOf is read when one of
    // those changes.
    val past = remember(events, s.course, s.papers) {
        ExamClean.pastRows(events, s.course, ExamData.cellOf(s))
    }
    // Although the value comes from the repository, it is recomputed only when the snapshot's
    // clock value changes.
    val today = remember(s.now) { ExamData.today(repo) }
    // rememberSaveable keeps an open sheet open across activity recreation; the submit flag below
    // works the same way.
    var goalSheet by rememberSaveable { mutableStateOf(false) }
    var submitSheet by rememberSaveable { mutableStateOf(false) }
    val scroll = rememberScrollState()
    val active = ExamData.active(s)

    // A newly active exam brings the page back to the top.
    val reduced = LocalReducedMotion.current
    // Keyed on the exam id, so it runs when an attempt appears or switches, not on every snapshot.
    // It does nothing when no attempt is active or the page is already at offset 0. Reduced motion
    // jumps instead of animating.
    LaunchedEffect(active?.examId) {
        if (active == null || scroll.value <= 0) return@LaunchedEffect
        if (reduced) scroll.scrollTo(0) else scroll.animateScrollTo(0)
    }
    val avail = availability.value
    // The hero format is chosen from the loaded map, which may still be null, together with the
    // goal's preferred format.
    val hero = ExamClean.heroFormat(avail, BookExam.goalFormat(goal))

    Column(
        Modifier.fillMaxSize().background(c.canvas).testTag("exam-tab"),
    ) {
        ExamTopBar("পরীক্ষা")
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll),
        ) {
            PageColumn {
                // The goal pill opens the goal sheet.
                GoalLink(ExamGoals.label(config, s.profile, goal)) {
                    goalSheet = true
                }

                // Four outcomes are possible: an active attempt wins, then a loaded map with a
                // hero, then a loaded map without one. With no attempt and no map yet, nothing is
                // drawn here while the format rows below show placeholders.
                if (active != null) {
                    // An in-progress attempt claims the top.
                    RunningHero(
                        active,
                        repo,
                        s.now,
                        onExpired = { finishExpired(repo) },
                        onSubmit =
                            if (active.format == ExamFormat.MCQ) {
                                { submitSheet = true }
                            } else {
                                null
                            },
                        onContinue = { nav.push(Route.ExamRun(active.examId)) },
                    )
                } else if (avail != null && hero != null) {
                    // The recommended shape is shown above the full format list.
                    ExamHero(Modifier.testTag("exam-hero")) {
                        ExamHeroContent(hero, s, nav, config, rules, avail)
                    }
                } else if (avail != null) {
                    // Availability is loaded but no shape is recommended: one neutral meta line.
                    ExamMeta("মডেল টেস্ট: প্রশ্ন এলে চালু হবে", Modifier.testTag("exam-nothing-yet"))
                }

                // Every format row; an enabled row starts that format's exam.
                Group {
                    // The map passed here may still be null, which FormatRows renders as loading
                    // placeholders.
                    FormatRows(avail, rules) { format -> nav.push(Route.ExamSetup(format.code)) }
                }

                ExamRow(
                    title = "প্রশ্ন ব্যাংক",
                    sub = "বইয়ের ছাপা প্রশ্ন · বোর্ড, সাল, ধরন দিয়ে বাছো",
                    lead = { ExamLeadIcon(ExamIcons.archive) },
                    onClick = { nav.push(Route.QuestionBank(null)) },
                    showDivider = false,
                    tag = "exam-bank-tile",
                )

                // Exams already taken.
                Group {
                    ExamPastSection(past, today, nav)
                }

                // Calibration and readiness, the latter with the live coverage line.
                Column {
                    ExamRow(
                        title = "আত্মবিশ্বাসের হিসাব",
                        sub = "‘নিশ্চিত’ বললে আসলে কতটা ঠিক হয়",
                        lead = { ExamLeadIcon(ExamIcons.target) },
                        onClick = { nav.push(Route.Calibration) },
                        tag = "exam-calibration-card",
                    )
                    val book = s.derived.readiness.book
                    val coverage =
                        remember(book, s.course, s.derived) {
                            // Coverage is null when the snapshot has no book readiness, leaving
                            // the readiness row without a subtitle.
                            book?.let { BookExam.coverage(it, s.course, s.derived) }
                        }
                    ExamRow(
                        title = "কতটা তৈরি",
                        sub = coverage?.let(BookExam::readinessLine),
                        lead = { ExamLeadIcon(ExamIcons.check) },
                        onClick = { nav.push(Route.Readiness) },
                        showDivider = false,
                        tag = "exam-readiness-card",
                        subTag = "exam-readiness-card-line",
                    )
                }
            }
        }
    }

    // Sheets are drawn after the page Column, so they sit above the page rather than inside the
    // scrolling content.
    if (goalSheet) {
        // The profile edit is launched on ExamData.scope rather than a composition-bound scope.
        ExamGoalSheet(
            config,
            s.profile,
            goal,
            onProfile = { edit -> ExamData.scope.launch { saveProfileEdit(repo, edit) } },
            onDismiss = { goalSheet = false },
        )
    }

    // The sheet needs both the flag and an active attempt, since its content reads the active exam
    // id.
    if (submitSheet && active != null) {
        // The unanswered count is loaded when the sheet opens.
        BlSheet(onDismiss = { submitSheet = false }, testTag = "exam-running-submit-sheet") {
            // Starts at null and reloads whenever the exam id changes; until the count arrives,
            // the note is built with 0.
            val left by
                produceState<Int?>(null, active.examId) { value = unansweredOf(repo) }
            ExamSheetHead(title = "জমা দেবে?", onClose = { submitSheet = false })
            Column(
                Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                ExamMeta(ExamText.submitNote(left ?: 0), Modifier.testTag("sheet-note"))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ExamCta(
                        "ফিরে যাও",
                        onClick = { submitSheet = false },
                        modifier = Modifier.weight(1f),
                        testTag = "exam-running-submit-back",
                    )
                    // The sheet is closed before the launch. The id is copied into a local first,
                    // so the coroutine carries a plain value rather than reading the active info
                    // later.
                    ExamCta(
                        "জমা দাও",
                        onClick = {
                            submitSheet = false
                            val id = active.examId
                            ExamData.scope.launch { submitAndOpenResult(repo, nav, id) }
                        },
                        modifier = Modifier.weight(1f),
                        secondary = true,
                        testTag = "exam-running-submit-confirm",
                    )
                }
            }
        }
    }
}

/** The format rows: MCQ, CQ and written in a fixed order. While [map] has not loaded every row is
 * a placeholder tagged `exam-format-<code>-loading`. Once loaded, an enabled row shows the format's
 * meta and starts it via [onPick]; a disabled row shows a lock icon and the reason, if any. */
@Composable
internal fun FormatRows(
    map: Map<ExamFormat, ExamAvailability>?,
    rules: ExamRules,
    onPick: (ExamFormat) -> Unit,
) {
    // The fixed list fixes the display order. showDivider is true for indexes 0 and 1 only, so
    // WRITTEN, the last row, has no divider.
    val order = listOf(ExamFormat.MCQ, ExamFormat.CQ, ExamFormat.WRITTEN)
    order.forEachIndexed { i, f ->
        val icon =
            when (f) {
                ExamFormat.MCQ -> BlIcons.listChecks
                ExamFormat.CQ -> BlIcons.clipboardCheck
                ExamFormat.WRITTEN -> BlIcons.pencil
            }
        // A null map means the load has not finished. Every row is drawn with a faint icon, a
        // small spinner and a "-loading" tag, and no click handler.
        if (map == null) {
            ExamRow(
                title = ExamClean.formatRowTitle(f),
                lead = { ExamLeadIcon(icon, ExamTone.faint(Bl.colors)) },
                showDivider = i < order.lastIndex,
                trailing = { CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) },
                tag = "exam-format-${f.code}-loading",
            )
        } else {
            val avail = map[f]
            // A format missing from the map counts as disabled, and its subtitle is null because
            // the availability is null. An enabled row gets the format meta and a subTag ending in
            // "-desc". A disabled one gets the reason and a subTag ending in "-reason".
            val on = avail?.enabled == true
            // Enabled rows show the format's meta; disabled rows show the reason.
            ExamRow(
                title = ExamClean.formatRowTitle(f),
                sub = if (on) ExamClean.formatMeta(f, rules) else avail?.reason,
                lead = { ExamLeadIcon(if (on) icon else ExamIcons.lock) },
                onClick = if (on) ({ onPick(f) }) else null,
                showDivider = i < order.lastIndex,
                tag = "exam-format-${f.code}",
                subTag = "exam-format-${f.code}${if (on) "-desc" else "-reason"}",
            )
        }
    }
}

/** The top goal pill: the current goal label; tapping it opens the goal sheet. */
@Composable
fun GoalLink(label: String, onClick: () -> Unit) {
    val c = Bl.colors
    Row(
        Modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("exam-goal-pill")
            .clearAndSetSemantics {
                // String.format uses the default locale and substitutes the label into the
                // template.
                contentDescription = String.format("লক্ষ্য: %s। বদলাতে চাপো", label)
                role = Role.Button
                onClick { onClick(); true }
            }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Passing null as the description keeps the icon decorative; the row's merged semantics
        // already describe it.
        Icon(BlIcons.graduationCap, null, Modifier.size(16.dp), c.textSub)
        Spacer(Modifier.width(6.dp))
        Text(
            buildAnnotatedString {
                // Takes the template text before the placeholder as the plain prefix, so the
                // visible text and the spoken description share one template, with the label
                // appended in bold.
                withStyle(SpanStyle(color = c.textSub)) { append("লক্ষ্য: %s".substringBefore("%s")) }
                withStyle(SpanStyle(color = c.textMain, fontWeight = FontWeight.Bold)) { append(label) }
            },
            Modifier.weight(1f),
            style = ExamType.rowTitle.copy(fontWeight = FontWeight.Medium),
        )
        Icon(BlIcons.chevronRight, null, Modifier.padding(start = 2.dp).size(16.dp), c.textSub)
    }
}

/** The running-exam hero: eyebrow, the remaining-time or status line, a continue button and, when
 * [onSubmit] is given, a submit-now button. When the deadline passes, [onExpired] is called. */
@Composable
internal fun RunningHero(
    info: ActiveExamInfo,
    repo: LearningRepository,
    now: Long,
    onExpired: (() -> Unit)? = null,
    onSubmit: (() -> Unit)? = null,
    onContinue: () -> Unit,
) {
    val c = Bl.colors
    // This ticking clock shadows the parameter; rememberExamNow is seeded with the deadline and
    // the snapshot's time.
    val now by rememberExamNow(repo, info.endsAt, now)
    // An attempt without a deadline never expires. With a deadline, expiry holds once the ticking
    // clock reaches or passes it.
    val expired = info.endsAt != null && now >= info.endsAt
    // Keyed on the boolean, so the callback fires once when expiry flips to true, or on the first
    // composition if the attempt is already expired.
    LaunchedEffect(expired) { if (expired) onExpired?.invoke() }
    ExamHero(Modifier.testTag("exam-running-card")) {
        ExamEyebrow(ExamText.runningTitle(info.format), BlIcons.timer, ExamEyebrowTone.Amber)
        val line = ExamText.runningLine(info.endsAt, now)
        Text(
            line,
            Modifier.testTag("exam-running-text"),
            style = if (info.endsAt != null) ExamType.timer else ExamType.rowTitle,
            color = if (info.endsAt != null) c.amberInk else c.textMain,
        )
        ExamCta(
            "চালিয়ে যাও",
            onClick = onContinue,
            icon = BlIcons.chevronRight,
            testTag = "exam-running-continue",
        )
        // The submit button appears only when a callback is given, which the tab does for MCQ
        // attempts.
        onSubmit?.let {
            ExamCta("এখনই জমা দাও", it, testTag = "exam-running-submit")
        }
    }
}

/** The exam tab before the book has content: the top bar, the page body and the goal sheet. */
@Composable
fun NoContentExamTab(nav: Navigator, repo: LearningRepository, s: LearningSnapshot) {
    val c = Bl.colors
    val config = configOf(s)
    val goal = BookExam.goal(config, s.profile)
    // This page keeps its own goal-sheet flag, independent of the content page's flag.
    var goalSheet by rememberSaveable { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(c.canvas).testTag("exam-tab"),
    ) {
        ExamTopBar("পরীক্ষা")
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
        ) {
            PageColumn {
                NoContentExamTabContent(config, s, goal, { goalSheet = true }, nav)
            }
        }
    }
    if (goalSheet) {
        // Same goal sheet as the content page, but edits are saved through
        // saveProfileEditFromNoContent.
        ExamGoalSheet(
            config,
            s.profile,
            goal,
            onProfile = { edit -> ExamData.scope.launch { saveProfileEditFromNoContent(repo, edit) } },
            onDismiss = { goalSheet = false },
        )
    }
}

/** Called when the running exam's deadline passes: resumes the saved exam and, if the driver
 * reports it submitted, commits the result. */
fun finishExpired(repo: LearningRepository) {
    // Runs on ExamData.scope, so the caller returns at once and the work is not tied to the hero's
    // composition.
    ExamData.scope.launch {
        // Without a saved exam there is nothing to finish.
        val saved = repo.loadExam() ?: return@launch
        // A null from resume ends the work without committing anything.
        val transition = ExamData.driver(repo).resume(saved) ?: return@launch
        // Only a Submitted view is committed; any other view resulting from the resume is left
        // uncommitted.
        if (transition.view is ExamView.Submitted) ExamRunModel.commitRevealFirst(repo, transition)
    }
}

/** The number of unanswered, unpicked questions in the saved exam; any failure counts as `0`. */
suspend fun unansweredOf(repo: LearningRepository): Int {
    // The load runs on the caller's context, and a thrown error or a missing exam both yield 0.
    val saved = runCatching { repo.loadExam() }.getOrNull() ?: return 0
    return withContext(Dispatchers.Default) {
        runCatching {
            val picked = ExamData.picked(saved)
            // Any view other than Running becomes null here, and so yields 0.
            val running = ExamData.driver(repo).resume(saved)?.view as? ExamView.Running
            // Counts tiles that are neither answered nor in the picked set. Example: 10 tiles with
            // 6 answered, where 2 of the other 4 are in picked, gives 2.
            running?.tiles?.count { !it.answered && it.index !in picked }
        }.getOrNull() ?: 0
    }
}

/** Finishes the saved exam, commits every resulting transition in order, and reports whether the
 * last one left the exam submitted. */
suspend fun submitNow(repo: LearningRepository): Boolean {
    // Without a saved exam the result is false and nothing is committed.
    val saved = repo.loadExam() ?: return false
    val steps = ExamRunModel.finishAll(ExamData.driver(repo), saved)
    // Steps are committed one at a time in the order finishAll returned them.
    for (step in steps) ExamRunModel.commitRevealFirst(repo, step)
    // An empty step list reports false, as does any final view other than Submitted.
    return steps.lastOrNull()?.view is ExamView.Submitted
}
