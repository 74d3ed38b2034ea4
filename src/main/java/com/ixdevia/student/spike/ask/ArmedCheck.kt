package com.ixdevia.student.spike.ask

/**
 * A [check] armed at [turn], with the number of wrong answers ([wrongs])
 * it has received so far.
 */
data class ArmedCheck(val turn: Int, val check: AskCheck, val wrongs: Int)
