/*
 * Draws the phone icon from WellbeingIcons inside an IconDot, tinted with skyInk from the given
 * BlColors.
 */
package com.ixdevia.student.spike.wellbeing

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.book.IconDot
import com.ixdevia.student.spike.ui.icons.WellbeingIcons
import com.ixdevia.student.spike.ui.theme.BlColors

@Composable
fun PhoneIconDot1(c: BlColors) {
    IconDot(WellbeingIcons.phone, tint = c.skyInk)
}
