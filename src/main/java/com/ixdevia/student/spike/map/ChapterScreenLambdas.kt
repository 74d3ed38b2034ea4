/*
 * Stores two composable lambdas that each draw a MapIconDot, one with the check icon and one with
 * the film icon.
 */
package com.ixdevia.student.spike.map

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.icons.ResourceIcons
import com.ixdevia.student.spike.ui.clean.MapIconDot
import com.ixdevia.student.spike.ui.icons.BlIcons

/**
 * The lambda takes no parameters, so this dot always shows the check icon.
 */
val chapterScreenCheckDot: @Composable () -> Unit = {
    MapIconDot(icon = BlIcons.check)
}

/** Film resource dot. */
val chapterScreenFilmDot: @Composable () -> Unit = {
    MapIconDot(icon = ResourceIcons.film)
}
