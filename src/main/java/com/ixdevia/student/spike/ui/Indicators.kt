package com.ixdevia.student.spike.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * A color swatch beside one line of text.
 *
 * The dot is centered in a 24dp box aligned to the top of the row, so it
 * sits beside the first line of the text.
 */
@Composable
public fun MetaStrip(text: String, color: Color, modifier: Modifier = Modifier) {
    val colors = Bl.colors
    // mergeDescendants folds the row into one accessibility unit.
    Row(
        modifier = modifier
            // 24dp floor, matching the swatch's box.
            .heightIn(min = 24.dp)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.Top,
    ) {
        // Fixed at 24dp to match the row's floor, so the 6dp dot sits (24 - 6) / 2 = 9dp from the
        // top however tall the text grows.
        Box(
            modifier = Modifier.height(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .background(color, CircleShape),
            )
        }
        Spacer(Modifier.width(8.dp))

        // When the text wraps, the row grows past 24dp. Top alignment keeps the dot level with the
        // first line instead of moving it to the middle.
        Text(
            text = text,
            color = colors.textSub,
            style = Bl.type.small,
        )
    }
}
