/*
 * Routes an onboarding step number to one of four screens, using learning state from
 * rememberLearning and a shelf model built from the hosting ComponentActivity. Subject and book
 * selections come from OnboardingDraft and fall back to OnboardingRules defaults, derived from the
 * shelf and the profile's books, until the user changes them. Going forward pushes
 * Route.Onboarding(step + 1). Goal saving and finishing go through OnboardingFlow inside
 * launchBusy, which ignores taps while a save is running.
 */
package com.ixdevia.student.spike.onboarding

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.book.ShelfUi
import com.ixdevia.student.spike.book.shelfModel
import com.ixdevia.student.spike.learn.config.ConfigDefaults
import com.ixdevia.student.spike.reminder.BookChoices
import com.ixdevia.student.spike.reminder.rememberLearning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Glue: build the flow + shelf model, then show the current step. Backing out of
 * step 0 pops back if already onboarded, otherwise it closes the activity.
 */
@Composable
fun OnboardingEntry(nav: Navigator, step: Int) {
    val context = LocalContext.current
    val (repository, learningState) = rememberLearning()
    val scope = rememberCoroutineScope()
    // Null when the context does not unwrap to a ComponentActivity; ui is then null and onRetry
    // does nothing.
    val model = remember(context) { (context.findActivity() as? ComponentActivity)?.let { shelfModel(it) } }
    val ui: ShelfUi? = model?.ui?.collectAsStateWithLifecycle()?.value
    // Built with the application context and rebuilt only when nav, repository or context changes.
    val flow = remember(nav, repository, context) {
        OnboardingFlow(context.applicationContext, repository, nav)
    }
    val busy = remember { mutableStateOf(false) }
    val learning = learningState.value
    // While learning is still null this is false, so backing out of step 0 finishes the activity.
    val onboarded = learning?.profile?.onboardedAt != null

    fun exit() {
        if (!nav.pop()) {
            // Nothing to pop back to: leave the wizard.
            context.findActivity()?.finish()
        }
    }
    fun onNext() { nav.push(Route.Onboarding(step + 1)) }

    val shelf = (ui as? ShelfUi.Ready)?.shelf
    val myBooks = learning?.profile?.myBooks ?: emptyList()
    // Draft values win once set; before the shelf is Ready and before any toggle, both fall back
    // to empty.
    val subjects = OnboardingDraft.subjects
        ?: shelf?.let { OnboardingRules.defaultSubjects(it, myBooks) } ?: emptySet()
    val picks = OnboardingDraft.picks
        ?: shelf?.let { OnboardingRules.defaultPicks(it, myBooks) } ?: emptyMap()
    // Only the book step sees this filtered map; onPick and finishPlan work on the unfiltered
    // picks.
    val uiPicks = shelf?.let { OnboardingRules.visiblePicks(it, picks, subjects) } ?: emptyMap()

    when (step) {
        0 -> {
            BackHandler { if (onboarded) nav.pop() else context.findActivity()?.finish() }
            WelcomeStep(onStart = { onNext() })
        }
        1 -> {
            val cfg = learning?.config ?: ConfigDefaults.INTERIM
            val options = remember(cfg) { BookChoices.goals(cfg) }
            // Without a saved goal the first option is preselected; with no options picked is
            // null.
            val picked = BookChoices.chosenGoalId(learning?.profile, cfg) ?: options.firstOrNull()?.goalId
            // onNext runs only after saveGoal returns, so a throwing save leaves the user on this
            // step.
            GoalStep(options, picked, busy.value, { exit() }) { goal ->
                launchBusy(scope, busy) { flow.saveGoal(goal, cfg); onNext() }
            }
        }
        2 -> {
            // A toggle stores a new set in the draft, so {a, b} toggled on a gives {b}; onNoBooks
            // finishes with an empty plan and no model.
            SubjectsStep(
                ui = ui,
                chosen = subjects,
                loading = busy.value,
                onBack = { exit() },
                onToggle = { k -> OnboardingDraft.subjects = if (k in subjects) subjects - k else subjects + k },
                onRetry = { model?.refresh() },
                onNext = { onNext() },
                onNoBooks = { launchBusy(scope, busy) { flow.finish(emptyList(), null) } },
            )
        }
        else -> {
            // Every step number above 2 shows the book step.
            val groups = shelf?.let { OnboardingRules.booksFor(it, subjects) } ?: emptyList()
            MyBookStep(
                ui = ui,
                books = groups,
                picks = uiPicks,
                loading = busy.value,
                onBack = { exit() },
                onPick = { paperId, book -> OnboardingDraft.picks = OnboardingRules.pick(picks, paperId, book) },
                onRetry = { model?.refresh() },
                onDone = {
                    val plan = shelf?.let { OnboardingRules.finishPlan(it, picks, subjects) } ?: emptyList()
                    launchBusy(scope, busy) {
                        // Unlike onNoBooks, this passes the shelf model along with the plan.
                        flow.finish(plan, model)
                    }
                },
            )
        }
    }
}

// Ignores the call while a previous block is still running; busy stays set until it ends.
private fun launchBusy(scope: CoroutineScope, busy: MutableState<Boolean>, block: suspend () -> Unit) {
    // This early return is what drops a second tap while a block runs.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            block()
        } finally {
            // Runs on normal completion, failure or cancellation, so busy cannot stay stuck on.
            busy.value = false
        }
    }
}

/**
 * Unwraps nested ContextWrapper layers through baseContext and returns null if the chain ends
 * without an Activity.
 */
tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
