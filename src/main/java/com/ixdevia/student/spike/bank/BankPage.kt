package com.ixdevia.student.spike.bank

import com.ixdevia.student.spike.learn.qbank.QueryItem
import com.ixdevia.student.spike.learn.qbank.QueryResult

data class BankPage(val result: QueryResult, val items: List<QueryItem>, val cursor: String?, val number: Int = 1) {
    /** Absolute position of the first row on this page
     *  (50/page, so page N starts at 50(N-1)+1). */
    val from: Int get() = (number - 1) * BankController.PAGE + 1
    val to: Int get() = from + items.size - 1
    val hasPrevious: Boolean get() = number > 1
    val hasNext: Boolean get() = cursor != null
    /** How many rows the next page holds (0 when there is none). */
    val nextCount: Int get() = if (cursor != null) minOf(BankController.PAGE, result.total - to).coerceAtLeast(0) else 0
}
