package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.Derived

/**
 * This throws ClassCastException if bookState holds some other type.
 */
fun Derived.book(): BookState = bookState as BookState
