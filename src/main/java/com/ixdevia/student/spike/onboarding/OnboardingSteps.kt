/*
 * Renders the four screens of a first-run flow in Compose. Each screen sits on StepScaffold, which
 * fixes a header, a scrolling body and a pinned footer; the footer holds the progress dots above
 * the step's call-to-action button. GoalStep keeps the picked goal in saveable state of its own.
 * SubjectsStep and MyBookStep take the chosen subjects, the picks, the shelf state and the loading
 * flag from the caller, and report taps back through callbacks. Both branch on a nullable ShelfUi
 * in the same order for footer and body: a Ready shelf shows its list, Offline and NoContent show
 * a message and a matching button, and any other value, null included, shows a loading skeleton.
 */
package com.ixdevia.student.spike.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.book.ShelfBook
import com.ixdevia.student.spike.book.ShelfCover
import com.ixdevia.student.spike.book.ShelfPaper
import com.ixdevia.student.spike.book.ShelfUi
import com.ixdevia.student.spike.book.paperShort
import com.ixdevia.student.spike.reminder.BookChoices
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.BoialHeader
import com.ixdevia.student.spike.ui.CONTENT_MAX_WIDTH
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.CleanLabel
import com.ixdevia.student.spike.ui.clean.book.CleanColors
import com.ixdevia.student.spike.ui.clean.book.CleanIcons
import com.ixdevia.student.spike.ui.clean.book.CleanNote
import com.ixdevia.student.spike.ui.clean.book.CleanPick
import com.ixdevia.student.spike.ui.clean.book.PickText
import com.ixdevia.student.spike.ui.clean.book.CleanType
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * The 4-step first-run onboarding. ONE shared scaffold keeps the header and footer fixed; only the
 * body swaps per step, so the footer never jumps.
 */
@Composable
private fun StepScaffold(
    step: Int,
    onBack: (() -> Unit)?,
    footer: @Composable ColumnScope.() -> Unit,
    body: @Composable ColumnScope.() -> Unit,
) {
    // The palette is read once per composition and also serves as the key that rebuilds the
    // footer's draw lambda.
    val c = Bl.colors
    // Children run header, body, footer. The navigation-bar inset padding sits on this outer
    // column, so the pinned footer ends above the system navigation bar rather than under it.
    Column(
        Modifier
            .fillMaxSize()
            .background(c.canvas)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .testTag("onboarding-step-$step"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Header with a back button when the step has one.
        BoialHeader {
            // WelcomeStep passes null, so step 0 has an empty header. Every later step passes its
            // onBack callback, which shows the button.
            if (onBack != null) {
                BlIconButton(
                    BlIcons.arrowLeft,
                    "\u0986\u0997\u09c7\u09b0 \u09a7\u09be\u09aa",
                    onBack,
                    Modifier.testTag("onboarding-back"),
                )
            }
        }

        // The body scrolls if it outgrows a small screen; the footer stays pinned at the bottom.
        Column(
            Modifier
                .widthIn(max = CONTENT_MAX_WIDTH)
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) { body() }

        // Pinned footer: progress dots and the step's CTA, with a hairline along its top edge.
        // Remembered per palette so the drawBehind modifier gets the same lambda across
        // recompositions. The stroke width is converted at draw time, so it tracks the current
        // density. The line sits at y = 0, along the footer's top edge.
        val foot: DrawScope.() -> Unit = remember(c) {
            {
                drawLine(
                    color = c.cardBorder,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            }
        }
        // The outer footer column fills the full width and paints the canvas. This makes the top
        // hairline span the whole screen even when the content inside is narrower.
        Column(
            Modifier
                .fillMaxWidth()
                .background(c.canvas)
                .drawBehind(foot)
                .testTag("onboarding-foot"),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The inner column is capped at CONTENT_MAX_WIDTH and centered, matching the body's
            // width. On a wide screen the dots and button line up with the body text instead of
            // stretching edge to edge.
            Column(
                Modifier
                    .widthIn(max = CONTENT_MAX_WIDTH)
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Dots come first, so the progress sits above whatever button the step supplies.
                Dots(step)
                footer()
            }
        }
    }
}

/** The 4-dot progress: other steps are small pills, the current step a wider pill in the CTA color. */
@Composable
private fun Dots(step: Int) {
    // Only the current step's dot takes the CTA color. Every other dot takes the chip border
    // color.
    val c = Bl.colors
    // The four boxes have no text. Merging descendants under one contentDescription makes a screen
    // reader announce a single progress phrase from OnboardingCopy.stepDescription instead of four
    // silent nodes.
    Row(
        Modifier
            .semantics(mergeDescendants = true) { contentDescription = OnboardingCopy.stepDescription(step) }
            .testTag("onboarding-dots"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The range is fixed at four dots. A step outside 0..3 matches none of them, so every dot
        // renders small and none is marked as current.
        for (s in 0..3) {
            val active = s == step
            // With step = 2, the third box is 22 by 8 dp and the others are 8 by 8. The row is
            // then 3·8 + 22 + 3·6 = 64 dp wide. RoundedCornerShape(50) means 50 percent corners,
            // so the 8 dp squares draw as circles and the wide one as a pill.
            Box(
                Modifier
                    .size(if (active) 22.dp else 8.dp, 8.dp)
                    .background(if (active) CleanColors.ctaFace(c) else c.chipBorder, RoundedCornerShape(50)),
            )
        }
    }
}

/** The step's title, marked as a heading. */
@Composable
private fun StepTitle(title: String) {
    val c = Bl.colors
    // The heading() semantics lets screen-reader users jump straight to the title of each step.
    Text(
        title,
        Modifier.semantics { heading() }.testTag("onboarding-title"),
        color = c.textMain,
        style = CleanType.stepTitle,
    )
}

/** Step 0 · the welcome: app icon, title, the three-part learning loop and a note. */
@Composable
fun WelcomeStep(onStart: () -> Unit) {
    val c = Bl.colors
    // Step 0 passes no back callback, and its footer holds only the start button, which calls
    // onStart.
    StepScaffold(
        step = 0,
        onBack = null,
        footer = {
            CleanCta("\u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09bf", onStart, testTag = "onboarding-start")
        },
    ) {
        // The app mark is a 64 dp rounded square in the CTA color. It holds a 28 dp open-book icon
        // tinted with the matching on-CTA color, so it stays readable on any palette.
        Box(
            Modifier.size(64.dp).background(CleanColors.ctaFace(c), RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center,
        ) { Icon(BlIcons.bookOpen, null, Modifier.size(28.dp), CleanColors.onCta(c)) }

        StepTitle("\u09a4\u09cb\u09ae\u09be\u09b0 \u09ac\u0987, \u098f\u0996\u09a8 \u09ab\u09cb\u09a8\u09c7, \u09aa\u09cd\u09b0\u09a4\u09bf\u099f\u09be \u09b2\u09be\u0987\u09a8 \u09a7\u09b0\u09c7 \u09b6\u09c7\u0996\u09be")

        // This row merges its three loop cells and two arrows into one accessibility node with a
        // single description. Each icon inside passes null, so nothing is read twice.
        Row(
            Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = true) {
                    contentDescription = "\u09aa\u09dc\u09cb, \u09a4\u09be\u09b0\u09aa\u09b0 \u099d\u09be\u0981\u099d\u09b0\u09be \u0995\u09b0\u09cb, \u09a4\u09be\u09b0\u09aa\u09b0 \u09b8\u09ac \u099f\u09be\u0987\u09aa \u0986\u09df\u09a4\u09cd\u09a4 \u0995\u09b0\u09cb"
                }
                .testTag("onboarding-loop"),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Each LoopStep takes weight(1f). After the two fixed 16 dp arrows are placed, the
            // three captions split the remaining width equally.
            LoopStep(BlIcons.bookOpen, "\u09aa\u09dc\u09cb", Modifier.weight(1f))
            // The row aligns children to the top, and the loop circle is 52 dp tall. The 18 dp top
            // padding equals (52 − 16) / 2, which centers the 16 dp arrow on the circles.
            Icon(BlIcons.chevronRight, null, Modifier.padding(top = 18.dp).size(16.dp), c.textSub)
            LoopStep(BlIcons.zap, "\u099d\u09be\u0981\u099d\u09b0\u09be \u0995\u09b0\u09cb", Modifier.weight(1f))
            Icon(BlIcons.chevronRight, null, Modifier.padding(top = 18.dp).size(16.dp), c.textSub)
            LoopStep(CleanIcons.trophy, "\u09b8\u09ac \u099f\u09be\u0987\u09aa \u0986\u09df\u09a4\u09cd\u09a4 \u0995\u09b0\u09cb", Modifier.weight(1f))
        }

        // The closing note sits last in the scrolling body, below the loop row.
        CleanNote("\u0995\u09cd\u09b2\u09be\u09b8\u09c7\u09b0 \u099b\u09be\u09aa\u09be \u09ac\u0987 \u09b9\u09c1\u09ac\u09b9\u09c1 \u09aa\u09dc\u09ac\u09c7\u0964 \u0995\u09cb\u09a8\u09cb \u09b2\u09be\u0987\u09a8 \u09a8\u09be \u09ac\u09c1\u099d\u09b2\u09c7 \u099a\u09c7\u09aa\u09c7 \u099c\u09bf\u099c\u09cd\u099e\u09c7\u09b8 \u0995\u09b0\u09cb, AI \u09ac\u0987\u09df\u09c7\u09b0 \u09b2\u09be\u0987\u09a8 \u09aa\u09dc\u09c7 \u0989\u09a4\u09cd\u09a4\u09b0 \u09a6\u09c7\u09ac\u09c7\u0964")
    }
}

/** One step of the loop: a round icon cell over a centered caption. */
@Composable
private fun LoopStep(icon: ImageVector, label: String, modifier: Modifier) {
    val c = Bl.colors
    // The weighted modifier from the caller goes on this column, so the caption can wrap within
    // its third of the row.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A 52 dp soft-emerald circle holds a 20 dp emerald icon. The arrow padding in WelcomeStep
        // depends on this 52 dp size.
        Box(
            Modifier.size(52.dp).background(c.emeraldSoft, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(20.dp), c.emeraldInk) }
        // The caption is centered so a wrapped label stays balanced under its icon.
        Text(
            label,
            color = c.textMain,
            textAlign = TextAlign.Center,
            style = Bl.type.small.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/** Step 1 · pick the exam goal; the next button stays disabled until one is picked. */
@Composable
fun GoalStep(
    goals: List<BookChoices.GoalOption>,
    initialGoalId: String?,
    busy: Boolean,
    onBack: () -> Unit,
    onNext: (String) -> Unit,
) {
    // Keyed on initialGoalId, so a new initial value resets the selection while a configuration
    // change keeps it. The value is compared against goalId, not tag. The Next button is enabled
    // only when a goal is picked and not busy, and the let still guards a null selection.
    var sel by rememberSaveable(initialGoalId) { mutableStateOf<String?>(initialGoalId) }
    // The step only emits the chosen goalId through onNext. It never changes goals or busy; those
    // come from the caller.
    StepScaffold(
        step = 1,
        onBack = onBack,
        footer = {
            CleanCta(
                "\u09aa\u09b0\u09c7\u09b0 \u09a7\u09be\u09aa",
                { sel?.let(onNext) },
                enabled = sel != null && !busy,
                testTag = "onboarding-next-1",
            )
        },
    ) {
        StepTitle("\u0995\u09cb\u09a8 \u09aa\u09b0\u09c0\u0995\u09cd\u09b7\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u09aa\u09dc\u099b?")
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // With an empty list no options appear, and Next can be enabled only when
            // initialGoalId is non-null. Selection is single-choice: exactly one option can match
            // sel at a time.
            goals.forEach { option ->
                val on = option.goalId == sel
                // A tap always sets this goal, and there is no deselect. The test tag uses
                // option.tag, while the selection uses goalId.
                // The option shows its label only: a goal carries no further text.
                CleanPick(on, { sel = option.goalId }, testTag = "onboarding-goal-${option.tag}") {
                    PickText(option.label, null)
                }
            }
        }
    }
}

/** Step 2 · subject checklist, or the offline / no-content / loading state of the shelf. */
@Composable
fun SubjectsStep(
    ui: ShelfUi?,
    chosen: Set<String>,
    loading: Boolean,
    onBack: () -> Unit,
    onToggle: (String) -> Unit,
    onRetry: () -> Unit,
    onNext: () -> Unit,
    onNoBooks: () -> Unit,
) {
    // Offline and NoContent are compared by equality below, while Ready is reached through this
    // safe cast. A null ui leaves ready null and lands in the else branches.
    val c = Bl.colors
    val ready = ui as? ShelfUi.Ready
    StepScaffold(
        step = 2,
        onBack = onBack,
        footer = {
            when {
                // Next needs at least one chosen subject and no load in progress. For example,
                // chosen = {} gives a disabled button even on a ready shelf.
                ready != null -> CleanCta("\u09aa\u09b0\u09c7\u09b0 \u09a7\u09be\u09aa", onNext, enabled = chosen.isNotEmpty() && !loading, testTag = "onboarding-next-2")
                // While offline, the footer swaps the next button for a retry that calls onRetry.
                // The state only leaves Offline if the caller supplies a new ui.
                ui == ShelfUi.Offline -> CleanCta(OnboardingCopy.RETRY, onRetry, testTag = "onboarding-subjects-retry")
                // With no content, the footer offers onNoBooks instead of Next, so the user can
                // continue without choosing any subject.
                ui == ShelfUi.NoContent -> CleanCta(OnboardingCopy.NO_BOOKS_CTA, onNoBooks, testTag = "onboarding-subjects-skip")
                else -> CleanCta("\u09aa\u09b0\u09c7\u09b0 \u09a7\u09be\u09aa", onNext, enabled = false, testTag = "onboarding-next-2")
            }
        },
    ) {
        StepTitle("\u0995\u09cb\u09a8 \u09ac\u09bf\u09b7\u09df\u0997\u09c1\u09b2\u09cb \u09aa\u09dc\u09ac\u09c7?")
        // The body tests the states in the same order as the footer, so the message shown always
        // matches the button below it.
        when {
            ready != null -> {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each subject toggles its own id through onToggle. Whether it is checked
                    // comes only from the caller's chosen set, so a tap shows no change until the
                    // caller updates that set.
                    ready.shelf.subjects.forEach { subject ->
                        val on = subject.subjectId in chosen
                        // Role.Checkbox marks these as multi-select. Compare BookPickCell, which
                        // uses RadioButton because only one book per paper can be chosen.
                        CleanPick(
                            on,
                            { onToggle(subject.subjectId) },
                            role = Role.Checkbox,
                            testTag = "onboarding-subject-${subject.subjectId}",
                        ) {
                            // The row puts the text column on the left and a fixed 22 dp check
                            // indicator on the right.
                            Row(
                                Modifier.fillMaxWidth().padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // weight(1f) gives the text all width left after the indicator,
                                // plus 12 dp of space. The meta line joins each paper's short form
                                // with ", " and sums book counts across papers. Two papers with 3
                                // and 2 books yield a count of 5.
                                Column(Modifier.weight(1f).padding(end = 12.dp)) {
                                    // The name's color follows answerFg for the checked state, so
                                    // it stays readable on the picked background.
                                    Text(
                                        subject.name,
                                        color = CleanColors.answerFg(c, on),
                                        style = Bl.type.label.copy(fontWeight = FontWeight.SemiBold),
                                    )
                                    // The subject's papers and its book count.
                                    Text(
                                        OnboardingCopy.subjectMeta(
                                            subject.papers.joinToString(", ") { paperShort(it) },
                                            subject.papers.sumOf { it.books.size },
                                        ),
                                        color = if (on) CleanColors.answerFg(c, on) else c.textSub,
                                        style = Bl.type.small,
                                    )
                                }
                                // The checked and unchecked indicators are both 22 dp. Toggling
                                // swaps the marker without moving the text beside it.
                                if (on) {
                                    // Checked: a filled circle with a check mark.
                                    Box(
                                        Modifier.size(22.dp).background(CleanColors.ctaFace(c), RoundedCornerShape(50)),
                                        contentAlignment = Alignment.Center,
                                    ) { Icon(CleanIcons.check, null, Modifier.size(13.dp), CleanColors.onCta(c)) }
                                } else {
                                    // Unchecked shows an empty outlined circle in the chip border
                                    // color.
                                    Box(Modifier.size(22.dp).border(1.dp, c.chipBorder, CircleShape))
                                }
                            }
                        }
                    }
                }
            }
            // The offline body is a bold line plus a note. MyBookStep repeats it with the same
            // test tag.
            ui == ShelfUi.Offline -> {
                Text(
                    "\u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f \u09b2\u09be\u0997\u09ac\u09c7",
                    Modifier.testTag("onboarding-offline"),
                    color = c.textMain,
                    style = Bl.type.label.copy(fontWeight = FontWeight.Bold),
                )
                CleanNote("\u09ac\u0987\u09df\u09c7\u09b0 \u09a4\u09be\u09b2\u09bf\u0995\u09be \u0986\u09a8\u09a4\u09c7 \u098f\u0995\u09ac\u09be\u09b0 \u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f \u09b2\u09be\u0997\u09ac\u09c7\u0964 \u09b8\u0982\u09af\u09cb\u0997 \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09c7 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb\u0964")
            }
            // The no-content body mirrors the offline one, with its own tag, and pairs with the
            // onNoBooks footer button.
            ui == ShelfUi.NoContent -> {
                Text(
                    "\u098f\u0996\u09a8\u09cb \u0995\u09cb\u09a8\u09cb \u09ac\u0987 \u0986\u09b8\u09c7\u09a8\u09bf",
                    Modifier.testTag("onboarding-no-content"),
                    color = c.textMain,
                    style = Bl.type.label.copy(fontWeight = FontWeight.Bold),
                )
                CleanNote("\u09a8\u09a4\u09c1\u09a8 \u09ac\u0987 \u098f\u09b2\u09c7 \u09ac\u0987 \u099f\u09cd\u09af\u09be\u09ac\u09c7 \u09a6\u09c7\u0996\u09be\u09ac\u09c7\u0964 \u098f\u0996\u09a8 \u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09a4\u09c7 \u09aa\u09be\u09b0\u09cb\u0964")
            }
            else -> LoadingSkeleton(SkeletonKind.List, Modifier.height(240.dp))
        }
    }
}

/**
 * Step 3 · one book per paper, laid out as a 2-up grid grouped by paper. Finishing needs a pick; it
 * starts straight away when every picked book is already on the phone.
 */
@Composable
fun MyBookStep(
    ui: ShelfUi?,
    books: List<Pair<ShelfPaper, ShelfBook>>,
    picks: Map<String, String>,
    loading: Boolean,
    onBack: () -> Unit,
    onPick: (String, String) -> Unit,
    onRetry: () -> Unit,
    onDone: () -> Unit,
) {
    val c = Bl.colors
    // Here too, a null ui or any non-Ready state that is neither Offline nor NoContent counts as
    // still loading.
    val ready = ui as? ShelfUi.Ready
    // With picks and nothing to download the button just starts; otherwise it downloads the books
    // first. With picks {p1→b2}, b1 not on the phone and b2 on it, this is true because the picked
    // b2 is already there.
    val start = picks.isNotEmpty() && books.none { (paper, book) -> picks[paper.paperId] == book.bookId && !book.onPhone }
    // start is false whenever picks is empty. With picks present and an empty books list it is
    // true, because none() on an empty list returns true.
    StepScaffold(
        step = 3,
        onBack = onBack,
        footer = {
            when {
                // Branch order matters: Offline and NoContent are tested before ready == null, so
                // neither falls into the disabled branch. NoContent, like a ready shelf with no
                // books, lets the user finish with no picks at all.
                ui == ShelfUi.Offline -> CleanCta(OnboardingCopy.RETRY, onRetry, testTag = "onboarding-books-retry")
                // && binds tighter than ||, so this reads NoContent || (ready != null &&
                // books.isEmpty()). In both cases finishing calls onDone with the no-download
                // label, blocked only while loading.
                ui == ShelfUi.NoContent || ready != null && books.isEmpty() -> CleanCta(OnboardingCopy.BOOK_CTA_NO_DOWNLOAD, onDone, enabled = !loading, testTag = "onboarding-finish")
                // A shelf that is not ready yet gets a disabled finish button showing the download
                // label and icon.
                ready == null -> CleanCta(OnboardingCopy.BOOK_CTA, onDone, enabled = false, icon = BlIcons.download, testTag = "onboarding-finish")
                else -> CleanCta(
                    if (start) OnboardingCopy.BOOK_CTA_NO_DOWNLOAD else OnboardingCopy.BOOK_CTA, onDone,
                    enabled = picks.isNotEmpty() && !loading, icon = if (start) null else BlIcons.download,
                    testTag = "onboarding-finish",
                )
            }
        },
    ) {
        StepTitle("\u0995\u09cd\u09b2\u09be\u09b8\u09c7 \u0995\u09cb\u09a8 \u09ac\u0987 \u09aa\u09dc\u09cb?")
        when {
            // The body checks the same states in the same order as the footer. The difference is
            // that a ready shelf with empty books falls to the else branch, which shows the note
            // and no groups.
            ui == ShelfUi.Offline -> {
                Text(
                    "\u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f \u09b2\u09be\u0997\u09ac\u09c7",
                    Modifier.testTag("onboarding-offline"),
                    color = c.textMain,
                    style = Bl.type.label.copy(fontWeight = FontWeight.Bold),
                )
                CleanNote("\u09ac\u0987\u09df\u09c7\u09b0 \u09a4\u09be\u09b2\u09bf\u0995\u09be \u0986\u09a8\u09a4\u09c7 \u098f\u0995\u09ac\u09be\u09b0 \u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f \u09b2\u09be\u0997\u09ac\u09c7\u0964 \u09b8\u0982\u09af\u09cb\u0997 \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09c7 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb\u0964")
            }
            ui == ShelfUi.NoContent -> {
                Text(
                    "\u098f\u0996\u09a8\u09cb \u0995\u09cb\u09a8\u09cb \u09ac\u0987 \u0986\u09b8\u09c7\u09a8\u09bf",
                    Modifier.testTag("onboarding-no-content"),
                    color = c.textMain,
                    style = Bl.type.label.copy(fontWeight = FontWeight.Bold),
                )
                CleanNote("\u09a8\u09a4\u09c1\u09a8 \u09ac\u0987 \u098f\u09b2\u09c7 \u09ac\u0987 \u099f\u09cd\u09af\u09be\u09ac\u09c7 \u09a6\u09c7\u0996\u09be\u09ac\u09c7\u0964 \u098f\u0996\u09a8 \u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09a4\u09c7 \u09aa\u09be\u09b0\u09cb\u0964")
            }
            // The skeleton has a fixed 240 dp height, so the footer stays put while the shelf
            // loads.
            ready == null -> LoadingSkeleton(SkeletonKind.List, Modifier.height(240.dp).testTag("onboarding-books-loading"))
            else -> {
                // This note leads the ready branch, above the first paper group.
                CleanNote("\u098f\u099f\u09be\u0995\u09c7 \"\u0986\u09ae\u09be\u09b0 \u09ac\u0987\" \u09a7\u09b0\u09ac\u0964 \u09aa\u09b0\u09c7 \u09ac\u0987 \u099f\u09cd\u09af\u09be\u09ac \u09a5\u09c7\u0995\u09c7 \u09ac\u09a6\u09b2\u09be\u09a4\u09c7 \u09aa\u09be\u09b0\u09ac\u09c7\u0964")
                // Books grouped by paper, in first-seen paper order.
                val groups = books.groupBy { it.first.paperId }.values.map { it.first().first to it.map { x -> x.second } }
                // groupBy keeps the order in which keys first appear. For example,
                // [(p1,b1),(p2,b3),(p1,b2)] becomes [(p1,[b1,b2]),(p2,[b3])]. The ShelfPaper shown
                // for each group is taken from that group's first pair.
                groups.forEach { (paper, group) ->
                    Column(verticalArrangement = Arrangement.Top) {
                        // Each group starts with the paper's name as a label, tagged with its
                        // paperId.
                        CleanLabel(paper.name, Modifier.testTag("onboarding-paper-${paper.paperId}"))
                        Spacer(Modifier.height(4.dp))
                        // 2-up grid of book cells.
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // chunked(2) builds the grid rows. Three books [b1,b2,b3] give rows
                            // [b1,b2] and [b3].
                            group.chunked(2).forEach { pair ->
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                    // picks holds one bookId per paperId, so at most one cell in a
                                    // paper group shows as chosen. onPick reports the pair, and
                                    // the caller decides the new map.
                                    pair.forEach { book ->
                                        val isChosen = picks[paper.paperId] == book.bookId
                                        BookPickCell(
                                            paper,
                                            book,
                                            isChosen,
                                            { onPick(paper.paperId, book.bookId) },
                                            Modifier.weight(1f),
                                        )
                                    }
                                    // Odd-count fallback spacer so the lone card keeps the 2-up width.
                                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One selectable book: its cover and writer, outlined when chosen. */
@Composable
private fun BookPickCell(
    paper: ShelfPaper,
    book: ShelfBook,
    isChosen: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The cell owns no state. isChosen and onClick come from MyBookStep.
    val c = Bl.colors
    val shape = RoundedCornerShape(16.dp)
    // Modifier order matters. clip comes before clickable so the press ripple follows the 16 dp
    // corners, and padding comes after clickable so the whole padded cell responds to taps.
    Column(
        modifier
            .clip(shape)
            .border(3.dp, if (isChosen) c.emerald else Color.Transparent, shape)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics(mergeDescendants = true) {
                // selected, with the RadioButton role, tells a screen reader whether this is the
                // paper's chosen book.
                selected = isChosen
                // The merged description reads writer, title and paper. The cover and writer text
                // below are folded into this one node.
                contentDescription = "${book.writer}, ${book.title}, ${paper.name}"
            }
            .padding(6.dp)
            .testTag("onboarding-book-${book.bookId}"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The cover fills the cell's width, which the weighted modifier sets to half the row minus
        // the 8 dp gap.
        ShelfCover(book, paper, Modifier.fillMaxWidth())
        // Writer names longer than three lines are cut with an ellipsis, which keeps the cells in
        // a row at similar heights.
        Text(
            book.writer,
            color = c.textMain,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
            style = CleanType.cell,
        )
    }
}
