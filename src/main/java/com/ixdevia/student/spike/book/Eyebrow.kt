package com.ixdevia.student.spike.book

import androidx.compose.ui.graphics.vector.ImageVector
import com.ixdevia.student.spike.ui.clean.book.EyebrowTone

/**
 * The small label over the reader's title: its text, its tone and an optional icon.
 */
internal data class Eyebrow(val text: String, val tone: EyebrowTone, val icon: ImageVector?)
