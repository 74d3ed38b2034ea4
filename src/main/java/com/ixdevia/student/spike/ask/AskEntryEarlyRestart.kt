/*
 * Captures every argument of an AskEntry call together with the changed, changed1 and defaults bit
 * sets, and replays them when invoked. The class is a plain function of a Composer and an Int, so
 * it can be handed to anything that expects that kind of callback. Each invocation forwards the
 * captured values to restartAskEntryEarly without changing them.
 */
package com.ixdevia.student.spike.ask

import androidx.compose.runtime.Composer
import com.ixdevia.student.spike.app.Route

// Recomposition scope of AskEntry: re-runs it with the captured arguments and change flags.
class AskEntryEarlyRestart(
    val chapterId: String,
    val anchor: String,
    val topicId: String,
    val onCite: (String, String) -> Unit,
    val onDismiss: () -> Unit,
    val exclude: Set<String>,
    val onRoute: (Route) -> Unit,
    val onWellbeing: () -> Unit,
    val question: String,
    val originBook: String,
    val threadId: String,
    val focusComposer: Boolean,
    val startHistory: Boolean,
    val revealed: Set<String>,
    val onReveal: (String) -> Unit,
    val onThread: (String) -> Unit,
    val video: VideoAsk,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Only composer and force come from the caller. changed, changed1 and defaults are the values
     * fixed at construction, and the call passes them next to force.
     */
    override fun invoke(composer: Composer, force: Int) {
        // The arguments go out by position, in constructor order. Adding, removing or reordering a
        // field needs the same change here and in restartAskEntryEarly. Otherwise, where the types
        // match, as with the several String and Set<String> fields, a value lands in the wrong
        // parameter.
        restartAskEntryEarly(chapterId, anchor, topicId, onCite, onDismiss, exclude, onRoute, onWellbeing, question, originBook, threadId, focusComposer, startHistory, revealed, onReveal, onThread, video, changed, changed1, defaults, composer, force)
    }
}
