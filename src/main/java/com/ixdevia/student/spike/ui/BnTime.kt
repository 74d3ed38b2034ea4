/*
 * Lets UI callers use a ui-package name; the hour and minute values pass unchanged, without checks
 * here.
 */
package com.ixdevia.student.spike.ui

/**
 * Bangla clock-time phrasing; forwards to [com.ixdevia.student.spike.learn.text.BnTime].
 */
object BnTime {

    fun partOfDay(hour: Int): String = com.ixdevia.student.spike.learn.text.BnTime.partOfDay(hour)

    fun phrase(hour: Int, minute: Int): String = com.ixdevia.student.spike.learn.text.BnTime.phrase(hour, minute)
}
