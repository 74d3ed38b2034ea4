/*
 * Declares a file-private set of four phases, usable only within this file.
 */
package com.ixdevia.student.spike.reader

private enum class Phase { Explain, Listening, Idle, Thread }
