/*
 * Stores one composable lambda that draws a MapIconDot with the check icon.
 */
package com.ixdevia.student.spike.map

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.MapIconDot
import com.ixdevia.student.spike.ui.icons.BlIcons

val mapOrganizationPartsCheckDot: @Composable () -> Unit = {
    MapIconDot(icon = BlIcons.check)
}
