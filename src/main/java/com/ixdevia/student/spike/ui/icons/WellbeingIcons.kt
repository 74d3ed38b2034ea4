package com.ixdevia.student.spike.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** The wellbeing page's icons. The art is missing, so each icon is one plain placeholder shape. */
object WellbeingIcons {
    val phone: ImageVector = lucide("phone", rect(5f, 2f, 14f, 20f, 2f))
}
