/*
 * Plain record pairing a paper id with canonical question ids and held numbers.
 */
package com.ixdevia.student.spike.learn.bookdata

data class HeldPart(
    val paperId: String,
    val canonicalQuestionIds: List<String>,
    val numbersHeld: List<String>,
)
