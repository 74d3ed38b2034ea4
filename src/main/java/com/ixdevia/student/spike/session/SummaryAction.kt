/*
 * Lists the six summary actions; their order fixes each ordinal.
 */
package com.ixdevia.student.spike.session

internal enum class SummaryAction {
    NextTopic, Board, BackToBook, BackToBoard, Done, DoneNight
}
