package com.ixdevia.student.spike.bank

/** Picks the ids to practice from a list of question keys. */
object BankPractice {
    /**
     * Picks a prefix of [keys]. [count] returns how many questions the given
     * ids hold. If all of [keys] hold at most [max], they are all kept;
     * otherwise the shortest prefix holding at least [max] is found by binary
     * search. Returns the picked ids with their count.
     */
    fun pick(keys: List<String>, max: Int = BankController.PRACTICE_MAX, count: (List<String>) -> Int): Pair<List<String>, Int> {
        if (keys.isEmpty()) return Pair(emptyList(), 0)
        val total = count(keys)
        if (total <= max) return Pair(keys, total)
        // lo starts at 1, so at least one key is always picked. The search assumes a longer prefix
        // never holds fewer questions.
        var lo = 1
        var hi = keys.size
        while (lo < hi) {
            val mid = (lo + hi) / 2
            if (count(keys.subList(0, mid)) >= max) hi = mid else lo = mid + 1
        }
        val n = keys.subList(0, lo).toList()
        // The count can exceed max. For example, keys holding 4, 4 and 4 questions with max 10
        // give 8 for two keys, so all three are kept with a count of 12.
        return Pair(n, count(n))
    }
}
