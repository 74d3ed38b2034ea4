package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.LineRef

/** The passage action sheet's body-line handler — jumps to that line's page and highlights it. */
internal class PassageLineClick(
    val onDismiss: () -> Unit,
    val state: BookReaderState,
) : (LineRef) -> Unit {
    override fun invoke(ref: LineRef) {
        onDismiss()
        // The clicked line is passed both as the target and as the only highlighted line.
        state.goTo(ref.pageId, ref, listOf(ref))
    }
}
