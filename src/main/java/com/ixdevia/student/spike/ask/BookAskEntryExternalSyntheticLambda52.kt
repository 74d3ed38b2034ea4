/*
 * Adapts a per-item string callback. Each call supplies only the item, while scope, thread, index,
 * onReveal, repository and engine stay fixed from construction.
 */
package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.store.LearningRepository
import kotlinx.coroutines.CoroutineScope

class BookAskEntryExternalSyntheticLambda52(
    val scope: CoroutineScope,
    val thread: AskThread,
    val index: Int,
    val onReveal: Function1<String, Unit>,
    val repository: LearningRepository,
    val engine: BookEngine
) : Function1<String, Unit> {
    /**
     * The item is passed last, after all captured values.
     */
    override fun invoke(item: String) =
        `BookAskEntry$lambda$52$lambda$51`(scope, thread, index, onReveal, repository, engine, item)
}
