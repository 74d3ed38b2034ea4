/*
 * Holds a single flag, full, as a value compared by content.
 */
package com.ixdevia.student.spike.reader

data class HeatKeyDoc(val full: Boolean)
