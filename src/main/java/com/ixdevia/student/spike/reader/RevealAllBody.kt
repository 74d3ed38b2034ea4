/*
 * Renders the body of a reveal-all confirmation: a line of explanatory text and a pair of buttons
 * that call the caller's open or keep callback. Each test tag comes from the tag prefix, giving
 * tag-body, tag-open and tag-keep.
 */
package com.ixdevia.student.spike.reader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

internal class RevealAllBody(
    private val n: Int,
    private val part: Boolean,
    private val tag: String,
    private val onOpen: () -> Unit,
    private val onKeep: () -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // A positive n takes precedence and passes the count to BookReaderCopy.revealAllBody. Only
        // when n is zero or negative does part choose between the section wording and the page
        // wording.
        Text(
            text =
                when {
                    n > 0 -> BookReaderCopy.revealAllBody(n)
                    part -> "এই অংশের উত্তরগুলো খুলবে"
                    else -> "এই পাতার উত্তরগুলো খুলবে"
                },
            style = Bl.type.small,
            color = Bl.colors.textSub,
            modifier = Modifier.testTag("$tag-body"),
        )
        ButtonPair(
            {
                CleanCta(
                    text = "খোলো",
                    onClick = onOpen,
                    testTag = "$tag-open",
                    icon = BlIcons.eye,
                )
            },
            {
                CleanCta(
                    text = "থাক",
                    onClick = onKeep,
                    quiet = true,
                    testTag = "$tag-keep",
                )
            },
        )
    }
}
