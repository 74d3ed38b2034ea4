package com.ixdevia.student.spike.ui

/**
 * How a control renders its content when it is disabled.
 */
public enum class DisabledContent {
    /** Lowers the content's emphasis. */
    Dim,

    /** Draws a tinted fill. */
    Tint,

    /** Leaves the content as it is when enabled. */
    Keep,
}
