/*
 * Holds every argument of one BookAskEntry composable call, including the QKey set, its callbacks
 * and the VideoAsk, so that call can be replayed later with exactly the same values.
 */
package com.ixdevia.student.spike.ask

import androidx.compose.runtime.Composer
import com.ixdevia.student.spike.learn.index.QKey

/** Restart lambda: re-invokes the composable with its captured arguments and change flags. */
class BookAskEntryExternalSyntheticLambda21(
    val firstText: String,
    val secondText: String,
    val thirdText: String,
    val content: Function2<*, *, Unit>,
    val onFirstAction: Function0<Unit>,
    val indices: Set<Int>,
    val onIndex: Function1<Int, Unit>,
    val onSecondAction: Function0<Unit>,
    val fourthText: String,
    val fifthText: String,
    val sixthText: String,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val keys: Set<QKey>,
    val onKeys: Function1<Set<QKey>, Unit>,
    val onKey: Function1<QKey, Unit>,
    val videoAsk: VideoAsk,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards the twenty stored values in declaration order, followed by the composer and
     * changedFlags from the caller. Because changed, changed1 and defaults are replayed as
     * captured, changedFlags is the only flag value that varies between invocations.
     */
    override fun invoke(composer: Composer, changedFlags: Int) =
        `BookAskEntry$lambda$21`(firstText, secondText, thirdText, content, onFirstAction, indices, onIndex, onSecondAction, fourthText, fifthText, sixthText, firstFlag, secondFlag, keys, onKeys, onKey, videoAsk, changed, changed1, defaults, composer, changedFlags)
}
