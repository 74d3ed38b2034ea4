/*
 * Holds the ask sheet's inputs and renders AskEntry with them when invoked during composition.
 * Most inputs are nullable here, including chapterId, anchor, the route and wellbeing callbacks,
 * and video. These are handed on as they are, with no defaults filled in.
 */
package com.ixdevia.student.spike.ask

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.app.Route

/**
 * onDismiss is the only field whose name differs from its target. It reaches AskEntry as onClose.
 */
internal class AskSheetContent(private val chapterId: String?, private val anchor: String?, private val topicId: String?, private val onCite: (String, String) -> Unit, private val onDismiss: () -> Unit, private val exclude: Set<String>, private val onRoute: ((Route) -> Unit)?, private val onWellbeing: (() -> Unit)?, private val question: String?, private val originBook: String?, private val threadId: String?, private val focusComposer: Boolean, private val startHistory: Boolean, private val revealed: Set<String>, private val onReveal: (String) -> Unit, private val onThread: (String) -> Unit, private val video: VideoAsk?) {
    @Composable
    operator fun invoke() {
        // Named arguments tie each value to its AskEntry parameter whatever the order. This guards
        // the many same-typed String? and Set<String> values against a silent swap.
        AskEntry(chapterId=chapterId, anchor=anchor, topicId=topicId, onCite=onCite, onClose=onDismiss, exclude=exclude, onRoute=onRoute, onWellbeing=onWellbeing, question=question, originBook=originBook, threadId=threadId, focusComposer=focusComposer, startHistory=startHistory, revealed=revealed, onReveal=onReveal, onThread=onThread, video=video)
    }
}
