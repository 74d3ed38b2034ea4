package com.ixdevia.student.spike.bank

import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.store.LearningRepository

// Picks the practice keys for the query's bank list. Any failure while reading the keys,
// the derived state or the practice count gives an empty pick with a count of zero.
internal suspend fun openSheetCounts(
    controller: BankController,
    q: BankQuery,
    repo: LearningRepository,
    engine: BookEngine,
): Pair<List<String>, Int> {
    // The derived state is read once and shared by the practice count for every key.
    val bankLine = runCatching {
        val keys = controller.allKeys(q)
        // The derived state is asked for with an empty list.
        val d = repo.derivedWith(emptyList())
        BankPractice.pick(keys) { engine.bankPracticeCount(d, it) }
    }.getOrDefault(emptyList<String>() to 0)
    return bankLine
}
