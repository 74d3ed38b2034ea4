package com.ixdevia.student.spike.settings

import android.content.Context

import com.ixdevia.student.spike.app.AskGate
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.reminder.ReminderScheduler

/** Full reset: wipes all data, clears saved Ask threads, cancels the reminder
 *  and restarts at onboarding. */
internal class ResetAllAction(
    private val repository: LearningRepository,
    private val context: Context,
    private val nav: Navigator,
) {
    suspend operator fun invoke() {
        repository.resetAll()
        // Clearing the Ask threads is best-effort; a failure doesn't stop the reset.
        runCatching { AskGate.clearThreads(context) }
        // This runs even when clearing the threads fails. A throw from resetAll skips this step
        // and the navigation.
        ReminderScheduler.cancel(context)
        // replaceAll drops the old back stack.
        nav.replaceAll(Route.Onboarding(0))
    }
}
