/*
 * Bundles a thread turn's index, two item lists, engine, five flags, a float and twelve callbacks
 * with their change-tracking ints, so the composable can be re-entered with unchanged inputs.
 */
package com.ixdevia.student.spike.ask

import androidx.compose.runtime.Composer
import com.ixdevia.student.spike.learn.book.BookEngine

/** Restart lambda: re-invokes the composable with its captured arguments and change flags. */
class BookAskEntryExternalSyntheticLambda62(
    val thread: AskThread,
    val index: Int,
    val firstFlag: Boolean,
    val items: List<*>,
    val engine: BookEngine,
    val otherItems: List<*>,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val firstAction: Function0<Unit>,
    val firstCallback: Function1<*, Unit>,
    val secondAction: Function0<Unit>,
    val thirdAction: Function0<Unit>,
    val secondCallback: Function1<*, Unit>,
    val thirdCallback: Function1<*, Unit>,
    val fourthFlag: Boolean,
    val fourthAction: Function0<Unit>,
    val fifthAction: Function0<Unit>,
    val floatValue: Float,
    val fifthFlag: Boolean,
    val sixthAction: Function0<Unit>,
    val seventhAction: Function0<Unit>,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards the twenty-one arguments, the change ints and defaults, then the composer and
     * changedFlags, to `BookAskEntry$lambda$62`. Nothing is computed here; any value the rerun
     * needs must already be held in a field.
     */
    override fun invoke(composer: Composer, changedFlags: Int) =
        `BookAskEntry$lambda$62`(thread, index, firstFlag, items, engine, otherItems, secondFlag, thirdFlag, firstAction, firstCallback, secondAction, thirdAction, secondCallback, thirdCallback, fourthFlag, fourthAction, fifthAction, floatValue, fifthFlag, sixthAction, seventhAction, changed, changed1, changed2, defaults, composer, changedFlags)
}
