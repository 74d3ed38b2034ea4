/*
 * Declares the three marks a chip can carry, None meaning no mark.
 */
package com.ixdevia.student.spike.mission

enum class ChipMark { Check, Cross, None }
