package com.ixdevia.student.spike.resources

/** Notebook section body atoms. */
sealed interface NoteBlock {
    data class Text(val bn: String) : NoteBlock
    /**
     * Carries LaTeX source, not plain text.
     */
    data class Math(val latex: String) : NoteBlock
}
