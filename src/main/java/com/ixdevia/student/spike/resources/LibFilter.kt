package com.ixdevia.student.spike.resources

/**
 * Private to this file, so only code here can use it.
 */
private enum class LibFilter { ALL, VIDEO, ANIM, OPEN, PHONE }
