/*
 * A titled video mark at atSec seconds, optionally tied to a LineRef.
 */
package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.learn.bookdata.LineRef

data class VideoPart(val atSec: Int, val title: String, val line: LineRef?)
