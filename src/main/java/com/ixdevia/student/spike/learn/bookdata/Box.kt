package com.ixdevia.student.spike.learn.bookdata

/** A rectangle on a page scan, in page-relative units: left, top, width, height. */
data class Box(val x: Float, val y: Float, val w: Float, val h: Float)
