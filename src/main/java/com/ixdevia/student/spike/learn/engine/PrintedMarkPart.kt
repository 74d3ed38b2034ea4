/*
 * A printed part's maximum, nullable awarded marks and optional level name.
 */
package com.ixdevia.student.spike.learn.engine

data class PrintedMarkPart(val part: String, val max: Int, val marks: Int?, val levelName: String?)
