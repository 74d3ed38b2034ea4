/*
 * Wraps fourteen captured sheet arguments in a Function2 object taking a Composer and an Int. Each
 * invoke hands them, with the composer and changed flags, to bookReaderSheetsLambda and returns
 * its result, so the same captured set is reused on every call.
 */
package com.ixdevia.student.spike.reader

import androidx.compose.runtime.Composer
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.resources.ResScope
import kotlinx.coroutines.CoroutineScope

/**
 * Hands the captured sheet arguments back to the sheet composable
 * whenever it is invoked with a composer.
 */

class BookReaderSheetsRestartLambda(
    val navigator: Navigator,
    val repository: LearningRepository,
    val state: BookReaderState,
    val shelf: BookShelf,
    val list: List<Any?>,
    val extra: List<Any?>,
    val scope: CoroutineScope,
    val text: String,
    val resScope: ResScope,
    val pages: List<Any?>,
    val onAction: () -> Unit,
    val selected: Int,
    val total: Int,
    val mode: Int,
) : Function2<Composer, Int, Any> {
    override fun invoke(composer: Composer, changedFlags: Int): Any {
        // The arguments go in constructor order, then composer and changedFlags. They must line up
        // with bookReaderSheetsLambda's parameter order.
        return bookReaderSheetsLambda(navigator,repository,state,shelf,list,extra,scope,
            text,resScope,pages,onAction,selected,total,mode,composer,changedFlags)
    }
}
