/*
 * Holds an answered item's id, its ok flag and a part.
 */
package com.ixdevia.student.spike.learn.qbank

internal class Answered(val itemId: String?, val statusOk: Boolean, val part: Any?)
