/*
 * sheet load states: Loading, NoConcept and NotOnPhone carry no data; Ready carries the built
 * sheet.
 */
package com.ixdevia.student.spike.crossbook

sealed interface OtherBooksState {
    data object Loading : OtherBooksState
    data object NoConcept : OtherBooksState
    data object NotOnPhone : OtherBooksState
    data class Ready(val sheet: OtherBooksSheet) : OtherBooksState
}
