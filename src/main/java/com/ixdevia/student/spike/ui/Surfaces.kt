package com.ixdevia.student.spike.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Content column width cap. */
val CONTENT_MAX_WIDTH = 640.dp

/**
 * Column capped at [CONTENT_MAX_WIDTH] and centered horizontally on screens wider than
 * the cap. Children are start aligned within the column.
 */
@Composable
fun ContentWidth(
    modifier: Modifier = Modifier,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
) {
    // The full-width Box with TopCenter alignment centers the capped column on screens wider than
    // 640dp. Without it, the column would sit at the start edge.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The cap comes before the fill, so the column fills up to 640dp: 640dp on a 900dp screen,
        // 360dp on a 360dp one.
        Column(
            modifier = Modifier.widthIn(max = CONTENT_MAX_WIDTH).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
