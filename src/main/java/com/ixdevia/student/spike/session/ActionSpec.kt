package com.ixdevia.student.spike.session

import androidx.compose.ui.graphics.vector.ImageVector

/** One control on the screen. */
data class ActionSpec(
    val label: String,
    val tag: String,
    val icon: ImageVector?,
    val quiet: Boolean,
    val command: SessionCommand,
)
