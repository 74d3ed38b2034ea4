/*
 * Turns a tap on a hero quiet link into navigation: the bank link opens the bank at once, and the
 * other kinds look for a book to reread in a coroutine on the caller's scope.
 */
package com.ixdevia.student.spike.mission

import androidx.compose.runtime.MutableLongState

import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Handles a tap on one of the board's quiet cards. */
internal fun onBoardQuietPicked(
    label: String,
    navigator: Navigator,
    snapshot: LearningSnapshot,
    quietShownAt: MutableLongState,
    scope: CoroutineScope,
    repository: LearningRepository,
    picked: BoardQuiet,
) {
    when (picked) {
        BoardQuiet.Bank -> navigator.goBank()
        else -> {
            scope.launch {
                val book = pickRereadBook(repository, snapshot)
                if (book == null) {
                    // With nothing to reread, stamping the current time into quietShownAt is the
                    // only visible effect.
                    quietShownAt.longValue = System.currentTimeMillis()
                } else {
                    navigator.goBookReaderStart(book)
                }
            }
        }
    }
}
