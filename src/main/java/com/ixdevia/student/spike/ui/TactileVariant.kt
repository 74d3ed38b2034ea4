package com.ixdevia.student.spike.ui

/** Button styles; callers pick a variant instead of styling buttons by hand. */
enum class TactileVariant {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal and compareTo results.
     */
    Primary,
    Secondary,
    Quiet,
    Danger,
    Option,
}
