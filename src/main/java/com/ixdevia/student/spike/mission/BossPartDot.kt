/*
 * Draws a 10 dp filled circle for a boss part, coloured by the ink that chipInk picks for the
 * part's tone.
 */
package com.ixdevia.student.spike.mission

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BossPartDot(part: BookBossPartUi) {
    // Size comes before background so the circle fills exactly the 10 dp box.
    Box(
        Modifier
            .size(10.dp)
            .background(chipInk(part.tone), CircleShape),
    )
}
