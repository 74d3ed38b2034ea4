/*
 * Runs one exam attempt on screen, from loading through submission to the hand-off to its result.
 * ExamRunScreen gets a repository and snapshot from ExamDataGate, builds an ExamRunModel per exam
 * id and starts its load. RunContent then reads the model's missing flag, view and state, and
 * picks one of three layouts: the gone screen, a loading skeleton, or the live run with its
 * sheets. Sheet visibility lives in saveable booleans, and user actions reach the model through
 * send. Deadline checks and the Submitted view drive model.checkTime and model.settle, and after
 * settling the run either opens the result or shows the time-up sheet first.
 */
package com.ixdevia.student.spike.exam

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.engine.ExamInput
import com.ixdevia.student.spike.learn.engine.ExamView
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.clean.ExamCta
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.clean.ExamSheetHead
import com.ixdevia.student.spike.ui.clean.ExamTopBar
import com.ixdevia.student.spike.ui.clean.ExamType
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.sheet.BlSheet
import com.ixdevia.student.spike.ui.state.EmptyState
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.state.StateAction
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The full-screen run of one exam attempt: the running questions, the cq
 * parts, and the leave, time-up, navigator and submit sheets around them.
 */
@Composable
fun ExamRunScreen(nav: Navigator, examId: String) {
    // The content lambda receives the repository and a snapshot from the gate, and everything
    // below is built from those two.
    ExamDataGate(
        title = "পরীক্ষা",
        onBack = nav::pop,
        skeleton = SkeletonKind.Session,
        tag = "exam-run-gone",
    ) { repo, initial ->
        val model = remember(examId) { ExamRunModel(repo, ExamData.driver(repo)) }
        // Keyed on examId, like the remembered model above, so each exam id gets one fresh model
        // and one load call; a changed id replaces both.
        LaunchedEffect(examId) { model.load(examId) }
        RunContent(nav, repo, initial, model, examId)
    }
}

/** Opens the result of [examId] on top of the exam tab. */
fun openResult(nav: Navigator, examId: String) {
    // Pushing the tab before the result leaves the result as the top route, with the exam tab
    // directly beneath it.
    nav.push(Route.Tab(MainTab.Exam))
    nav.push(Route.ExamResult(examId))
}

/**
 * Picks one layout in a fixed order: a missing attempt first, then a not-yet-loaded model, then
 * the live run. Each of the first two returns early, so the live code below can rely on view and
 * state being non-null.
 */
@Composable
private fun RunContent(
    nav: Navigator,
    repository: LearningRepository,
    snapshot: LearningSnapshot,
    model: ExamRunModel,
    examId: String,
) {
    val colors = Bl.colors
    // destructured into a local so the smart-cast survives every branch below
    val view = model.view
    val state = model.state

    // The attempt is gone: open its result when one exists, otherwise offer
    // a way back to the exam tab.
    if (model.missing) {
        // Recomputed only when the snapshot object changes, so a snapshot that later holds a
        // result flips done to true.
        val done = remember(snapshot) { ExamData.hasResult(repository, snapshot, examId) }
        // Keyed on done, so navigation fires once when a result is found. While done is false
        // nothing happens and the empty state below stays visible.
        LaunchedEffect(done) {
            if (done) openResult(nav, examId)
        }

        Column(
            Modifier
                .fillMaxSize()
                .background(colors.canvas)
                .testTag("exam-run-gone")
        ) {
            ExamTopBar(title = "পরীক্ষা", onBack = nav::pop)
            // While a result exists, only the top bar shows here until the navigation in the
            // effect above takes over.
            if (!done) {
                EmptyState(
                    icon = BlIcons.clipboardCheck,
                    title = "এই মডেল টেস্টটা আর চলছে না",
                    body = "হয়তো এটা আগেই জমা হয়ে গেছে। পরীক্ষা ট্যাব থেকে ফল দেখো বা নতুন মডেল টেস্ট শুরু করো।",
                    action = StateAction(
                        "পরীক্ষা ট্যাবে যাও",
                        { nav.push(Route.Tab(MainTab.Exam)) },
                        "exam-gone-back",
                    ),
                )
            }
        }
        return
    }

    // not loaded yet
    if (view == null || state == null) {
        // The loading layout's top bar gets no back action, unlike the gone layout.
        Column(
            Modifier
                .fillMaxSize()
                .background(colors.canvas)
        ) {
            ExamTopBar(title = "পরীক্ষা")
            LoadingSkeleton(kind = SkeletonKind.Session)
        }
        return
    }

    val info = remember(state) { ExamData.info(state) }
    // A missing info falls back to MCQ, so the title still gets a format.
    val format = info?.format ?: ExamFormat.MCQ
    val events = ExamData.events(snapshot)
    // The title is rebuilt only when the events, exam id, course or papers change, not on every
    // snapshot change.
    val title = remember(events, examId, snapshot.course, snapshot.papers) {
        ExamClean.runTitle(format, events, examId, snapshot.course, ExamData.cellOf(snapshot))
    }
    val penalty = remember(state) { ExamData.penalty(state) }
    val picked = remember(state) { ExamData.picked(state) }
    val endsAt = info?.endsAt
    // Read through a delegate, so each new clock value recomposes this function and moves the
    // timer pill and the deadline check.
    val now by rememberExamNow(repository, endsAt, snapshot.now)
    // Only the Running and CqAttempt views are timed. CqPrintedMark and Submitted never show a
    // timer or poll, even when endsAt is set.
    val timed = endsAt != null && (view is ExamView.Running || view is ExamView.CqAttempt)

    // sheet state, kept across configuration changes
    var leave by rememberSaveable { mutableStateOf(false) }
    var timeUpShown by rememberSaveable { mutableStateOf(false) }
    var navOpen by rememberSaveable { mutableStateOf(false) }
    // Picks the navigator's mode: true shows the done note and makes its submit button secondary.
    var navReviewing by rememberSaveable { mutableStateOf(false) }
    var submitOpen by rememberSaveable { mutableStateOf(false) }

    // check the deadline once it has passed, and poll it every five seconds
    if (timed) {
        // timed already implies endsAt is non-null. With endsAt = 1000 and now = 1000, over is
        // true, so checkTime runs right away.
        val over = now >= endsAt!!
        // Keyed on over, so the effect reruns when over flips. The first run with false does
        // nothing, and the flip to true calls checkTime once.
        LaunchedEffect(over) { if (over) model.checkTime() }
        // The Unit key starts the loop once while timed holds. The loop is cancelled when timed
        // turns false and this block leaves composition, or when the screen leaves.
        LaunchedEffect(Unit) {
            while (true) {
                delay(5_000)
                model.checkTime()
            }
        }
    }

    val submitted = view is ExamView.Submitted
    // a normal submit opens the result; a timeout shows the time-up sheet first
    if (submitted) {
        // Keyed on the view instance. settle completes before either branch, so the result or the
        // time-up sheet only appears after it.
        LaunchedEffect(view) {
            model.settle()
            // Only the exact reason "timeout" shows the time-up sheet; any other reason opens the
            // result directly.
            if ((view as ExamView.Submitted).reason != "timeout") openResult(nav, examId)
            else timeUpShown = true
        }
    }
    // back opens the leave sheet while the run is live
    BackHandler(enabled = !submitted) { leave = true }
    // Null for every view except Running, which hides the submit button, the navigator and the
    // submit sheet.
    val running = view as? ExamView.Running

    // Hides the time-up sheet first, then settles and opens the result in order inside one
    // coroutine on ExamData.scope.
    val seeResult: () -> Unit = {
        timeUpShown = false
        ExamData.scope.launch {
            model.settle()
            openResult(nav, examId)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .testTag("exam-run")
    ) {
        // header.index is zero-based: index 4 of total 20 gives the numbers 20 and 5, formatted
        // through ExamText.n.
        val subtitle = when {
            view is ExamView.Running ->
                "%sটির %s".format(ExamText.n(view.header.total), ExamText.n(view.header.index + 1))
            view is ExamView.CqAttempt -> "উদ্দীপক"
            view is ExamView.CqPrintedMark -> "নিজে দেওয়া নম্বর"
            else -> null
        }
        ExamTopBar(
            title = title,
            subtitle = subtitle,
            trailing = {
                BlIconButton(BlIcons.x, "মডেল টেস্ট থেকে বের হও", { leave = true }, Modifier.testTag("exam-close"))
            },
        )

        // the timer pill and the submit button, which opens the 'জমা দেবে?' sheet
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (timed) {
                // Counts down from endsAt at the current clock value; the pill re-renders whenever
                // now updates.
                TimerPill(ExamText.remainingMs(endsAt!!, now))
            }
            if (running != null) {
                ExamCta(
                    text = "জমা দাও",
                    onClick = { submitOpen = true },
                    modifier = Modifier.padding(start = 4.dp),
                    testTag = "exam-submit",
                    contentDescription = "জমা দেবে?",
                )
            }
        }

        // Submitted shows only a list skeleton while the effect above settles and moves on. The
        // Running body gets three callbacks: submit, open the navigator, and open it in reviewing
        // mode.
        when (view) {
            is ExamView.Running -> BookRunningBody(
                repository,
                snapshot,
                model,
                view,
                state,
                { submitOpen = true },
                { navReviewing = false; navOpen = true },
                { navReviewing = true; navOpen = true },
            )
            is ExamView.CqAttempt -> BookCqAttemptBody(repository, snapshot, model, view)
            is ExamView.CqPrintedMark -> CqPrintedMarkBody(repository, snapshot, model, view)
            is ExamView.Submitted -> Box(Modifier.weight(1f)) { LoadingSkeleton(SkeletonKind.List) }
        }
    }

    // ── sheets ──
    if (leave) {
        BlSheet(onDismiss = { leave = false }, testTag = "exam-leave-sheet") {
            ExamSheetHead("টেস্ট ছেড়ে যাবে?", { leave = false })
            // A timed run warns with the time left, formatted through ExamText.clock; an untimed
            // one says the answers stay saved.
            val timeNote = if (timed) {
                "টাইমার চলতে থাকবে — ${ExamText.clock(ExamText.remainingMs(endsAt!!, now))} বাকি। সময় শেষ হলে যা দিয়েছ তা-ই জমা হবে।"
            } else {
                "উত্তরগুলো জমা থাকবে, পরে এখান থেকেই শেষ করতে পারবে।"
            }
            SheetBody(timeNote) {
                // Leaving closes the sheet and pops the screen without sending any input to the
                // model.
                ExamCta("চলে যাও", { leave = false; nav.pop() }, Modifier.weight(1f), secondary = true, testTag = "exam-leave-go")
                ExamCta("আছি", { leave = false }, Modifier.weight(1f), testTag = "exam-stay")
            }
        }
    }

    if (timeUpShown) {
        // Dismissal, the close icon and the button all call seeResult, so every way out of the
        // time-up sheet ends on the result.
        BlSheet(onDismiss = seeResult, testTag = "exam-timeup-sheet") {
            ExamSheetHead("সময় শেষ! উত্তরগুলো জমা হয়েছে।", seeResult)
            SheetBody("চলো দেখি কোথায় ঠিক হলো আর কোনগুলো আবার দেখতে হবে।") {
                ExamCta("ফলাফল দেখি", seeResult, Modifier.fillMaxWidth(), testTag = "toresult")
            }
        }
    }

    // navOpen outlives a change of view: the sheet hides when running is null and comes back if
    // the view returns to Running with the flag still set.
    if (navOpen && running != null) {
        GridSheet(
            model = model,
            view = running,
            penalty = penalty,
            picked = picked,
            done = navReviewing,
            onClose = { navOpen = false },
            onSubmit = { navOpen = false; submitOpen = true },
        )
    }

    if (submitOpen && running != null) {
        BlSheet(onDismiss = { submitOpen = false }, testTag = "exam-submit-sheet") {
            // A tile counts as unanswered only if it is neither answered nor in picked. Ten tiles
            // with seven answered and one more picked give two.
            val unanswered = running.tiles.count { !it.answered && it.index !in picked }
            ExamSheetHead("জমা দেবে?", { submitOpen = false })
            // The penalty sentence is added only for a positive penalty; zero leaves the note as
            // the bare submit note.
            val note = ExamText.submitNote(unanswered) +
                if (penalty > 0) " " + "এই টেস্টে %s।".format(ExamText.penalty(penalty)) else ""
            SheetBody(note) {
                ExamCta("আছি", { submitOpen = false }, Modifier.weight(1f), secondary = true, testTag = "exam-stay")
                // Confirm sends Submit but does not clear submitOpen. The sheet goes away once the
                // view stops being Running and running becomes null.
                ExamCta("জমা দেবে?", { model.send(ExamInput.Submit) }, Modifier.weight(1f), testTag = "exam-confirm")
            }
        }
    }
}

/** A sheet's note above its row of actions. */
@Composable
private fun SheetBody(note: String, actions: @Composable RowScope.() -> Unit) {
    // Shared layout for the leave, time-up and submit sheets: the note above a spaced row of
    // actions.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 18.dp, end = 18.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ExamMeta(note, Modifier.testTag("sheet-note"))
        // The actions run in RowScope, which lets callers split the row with weight.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), content = actions)
    }
}

/**
 * The question navigator: one tile per question showing whether it is
 * answered or flagged, the current one outlined; tapping a tile jumps there.
 */
@Composable
private fun GridSheet(
    model: ExamRunModel,
    view: ExamView.Running,
    penalty: Double,
    picked: Set<Int>,
    done: Boolean,
    onClose: () -> Unit,
    onSubmit: () -> Unit,
) {
    val colors = Bl.colors
    // The sheet scrolls vertically, so long exams still reach the legend and the submit button.
    BlSheet(onDismiss = onClose, testTag = "exam-nav-sheet") {
        ExamSheetHead("সব প্রশ্ন", onClose, closeTag = "exam-nav-close")
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 18.dp, end = 18.dp, bottom = 22.dp)
                .semantics { paneTitle = "সব প্রশ্ন" },
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (done) {
                ToneLine(
                    "সব দেখা শেষ — জমা দেওয়ার আগে একবার দেখে নাও",
                    NoteTone.Sky,
                    icon = BlIcons.listChecks,
                    tag = "exam-nav-done",
                )
            }
            // Rows of GRID_COLUMNS tiles: 20 tiles give rows of 6, 6, 6 and 2.
            view.tiles.chunked(GRID_COLUMNS).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { tile ->
                        // the current tile gets a stronger outline, not a fill
                        val current = tile.index == view.header.index
                        // A picked tile counts as answered here too, matching the unanswered count
                        // in the submit sheet.
                        val answered = tile.answered || tile.index in picked
                        // Answered takes the soft fill first; a tile that is both answered and
                        // flagged keeps that fill but gets the amber border.
                        val (tileBg, tileBorder, tileText) = when {
                            answered -> Triple(colors.skySoft, if (tile.flagged) colors.amber else colors.sky, colors.skyInk)
                            tile.flagged -> Triple(colors.card, colors.amber, colors.textMain)
                            else -> Triple(colors.card, colors.cardBorder, colors.textMain)
                        }
                        // The spoken label puts flagged ahead of answered, and a current tile gets
                        // an extra suffix.
                        val desc = (if (tile.flagged) "পরে দেখব" else if (answered) "উত্তর দেওয়া" else "ফাঁকা") +
                            if (current) " · এখন এটা" else ""
                        val shape = RoundedCornerShape(9.dp)
                        Box(
                            Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .clip(shape)
                                .background(tileBg, shape)
                                .border(if (current) 2.dp else 1.5.dp, if (current) colors.textMain else tileBorder, shape)
                                .clickable(role = Role.Button) {
                                    // The sheet closes before the jump, so the Goto lands on the
                                    // running body, not under an open sheet.
                                    onClose(); model.send(ExamInput.Goto(tile.index))
                                }
                                .testTag("exam-nav-tile-${tile.index}")
                                .clearAndSetSemantics {
                                    // Semantics are cleared and replaced, so a screen reader hears
                                    // only this one-based label and the button role, not the inner
                                    // text.
                                    contentDescription = "প্রশ্ন ${ExamText.n(tile.index + 1)}: $desc"
                                    role = Role.Button
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = ExamText.n(tile.index + 1),
                                style = ExamType.label,
                                color = tileText,
                                maxLines = 1,
                            )
                        }
                    }
                    // Pads a short last row with spacers so its tiles keep the width of full rows:
                    // a row of 2 gets 4 spacers.
                    repeat(GRID_COLUMNS - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            Row(
                Modifier.testTag("exam-nav-legend"),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The legend covers the answered and flagged styles only; a plain tile and the
                // current outline have no swatch.
                Legend(colors.skySoft, colors.sky, "উত্তর দেওয়া")
                Legend(colors.card, colors.amber, "পরে দেখব")
            }
            // The penalty note appears only for a positive penalty, the same condition used in the
            // submit sheet.
            if (penalty > 0) {
                ToneLine(
                    "নেগেটিভ মার্কিং: %s".format(ExamText.penalty(penalty)),
                    NoteTone.Amber,
                    icon = BlIcons.plusMinus,
                    tag = "exam-nav-penalty",
                )
            }
            // In reviewing mode the submit button turns secondary; either way it closes this sheet
            // and opens the submit sheet.
            ExamCta(
                text = "জমা দাও",
                onClick = onSubmit,
                secondary = done,
                testTag = "exam-nav-submit",
            )
        }
    }
}

/** One legend swatch plus its label. */
@Composable
private fun Legend(fill: Color, border: Color, label: String): Unit = Row(
    verticalAlignment = Alignment.CenterVertically,
) {
    // Draws a small swatch with the same fill and border pairing the grid tiles use, followed by
    // its label.
    val shape = RoundedCornerShape(3.dp)
    Box(Modifier.size(12.dp).background(fill, shape).border(1.5.dp, border, shape))
    Spacer(Modifier.width(6.dp))
    Text(label, style = ExamType.meta, color = Bl.colors.textSub, fontWeight = FontWeight.Normal)
}

/** Tiles per row in the navigator grid. */
private const val GRID_COLUMNS = 6
