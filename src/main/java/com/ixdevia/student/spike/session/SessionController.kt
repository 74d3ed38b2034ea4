package com.ixdevia.student.spike.session

import com.ixdevia.student.spike.learn.engine.SessionInput
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.engine.SessionState
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.learn.engine.Transition
import kotlinx.coroutines.withContext

/**
 * Drives a learning session: chains, dispatches inputs to and pauses the session through the repository's
 * session driver, publishing each transition's view on [main] and committing it to the slot.
 */
class SessionController() {
    private var state: SessionState? = null
    private var inFlight = 0            // dispatches currently holding the busy lock
    private var inFlightFrom: SessionView? = null  // view the busy lock was taken from; cleared when the last
                                                   // dispatch finishes

    private fun finishChain(ok: Boolean) { setBusy(false); if (!ok) setPhase(SessionPhase.Error) }

    // Close out the current state with Next, start [next], publish it on main, then persist it under the
    // new request's slot.
    private suspend fun chainOk(next: SessionRequest) {
        // The old session is closed with Next and committed under the old slot before the new one
        // starts; nothing is closed when there is no state.
        state?.let { repo.commit(slot, repo.sessionDriver().apply(it, SessionInput.Next)) }
        val t = repo.sessionDriver().start(next)
        recordReveals(t)
        val shown = t.shownOf()
        withContext(main) {
            requestJson = next.toJson()
            resumed = false; header = null
            publish(t, shown)
            setPhase(SessionPhase.Ready)
        }
        // Committed under the new request's slot, only after the view has been published.
        repo.commit(next.slot, t)
    }

    // Applies [inputs] in order, publishing and committing each transition; stops once there is no state left.
    private suspend fun dispatchInputs(anyQuestion: Boolean, expected: SessionView, inputs: Array<SessionInput>) {
        // Abort if the view moved since capture — comparing the FULL view, so a same-phase swap (next question)
        // also drops the stale batch; [anyQuestion] accepts any question view.
        if (if (anyQuestion) view !is SessionView.Question else view != expected) return
        // Each later input applies to the previous transition's state, not to a fresh read of
        // this.state.
        var st: SessionState? = this.state
        for (input in inputs) {
            // A transition with no state ends the batch, and any remaining inputs are dropped.
            val current = st ?: return
            val transition = repo.sessionDriver().apply(current, input)
            recordReveals(transition)
            val shown = transition.shownOf()
            withContext(main) { publish(transition, shown) }
            repo.commit(slot, transition)
            st = transition.state
        }
    }

    private fun finishDispatch(anyQuestion: Boolean, after: (() -> Unit)?) {
        // Release this dispatch's busy lock (question dispatches hold none), then run the follow-up.
        if (!anyQuestion) { inFlight--; if (inFlight == 0) { setBusy(false); inFlightFrom = null } }
        after?.invoke()
    }

    private fun finishLoad(resume: Boolean, t: Transition, shown: Shown, empty: Boolean) {
        resumed = resume; publish(t, shown, empty)
        setPhase(if (empty) SessionPhase.Empty else SessionPhase.Ready)
    }

    private suspend fun pauseSession() {
        // With no state, nothing is paused or persisted.
        val st = state ?: return
        val t = repo.sessionDriver().apply(st, SessionInput.Pause)
        state = t.state
        repo.commit(slot, t)  // persist the paused state
    }

}
