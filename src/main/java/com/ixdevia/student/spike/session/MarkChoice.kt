package com.ixdevia.student.spike.session

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.ixdevia.student.spike.learn.engine.SelfMark

/** One self-judgement mark as presented. */
internal data class MarkChoice(
    val mark: SelfMark,
    val text: String,
    val short: String,
    val icon: ImageVector,
    val accent: Color,
    val tag: String,
)
