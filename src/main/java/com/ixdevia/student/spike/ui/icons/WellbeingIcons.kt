/*
 * Holds the wellbeing page's single icon, phone, made by solid on the tall shape.
 */
package com.ixdevia.student.spike.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** The wellbeing page's icons. The art is missing, so each icon is one plain placeholder shape. */
object WellbeingIcons {
    val phone: ImageVector = solid("phone", PlainShapes.tall)
}
