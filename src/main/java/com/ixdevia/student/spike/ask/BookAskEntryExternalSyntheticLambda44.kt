/*
 * Packages a no-argument action that, when run, hands one thread, its key, two texts, a coroutine
 * scope, five state holders and a focus requester to a single target function.
 */
package com.ixdevia.student.spike.ask

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class BookAskEntryExternalSyntheticLambda44(
    val thread: AskThread,
    val flag: Boolean,
    val key: AskThreadKey,
    val firstText: String,
    val secondText: String,
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val focusRequester: FocusRequester
) : Function0<Unit> {
    /**
     * The five states are typed MutableState<*>, so any typing of their values is left to the
     * target function.
     */
    override fun invoke() =
        `BookAskEntry$lambda$44$lambda$39$lambda$38`(thread, flag, key, firstText, secondText, scope, firstState, secondState, thirdState, fourthState, fifthState, focusRequester)
}
