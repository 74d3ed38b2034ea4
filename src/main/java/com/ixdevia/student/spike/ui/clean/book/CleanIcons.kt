package com.ixdevia.student.spike.ui.clean.book

import androidx.compose.ui.graphics.vector.ImageVector
import com.ixdevia.student.spike.ui.icons.circle
import com.ixdevia.student.spike.ui.icons.lucide
import com.ixdevia.student.spike.ui.icons.rect

/** The shelf, settings and onboarding icons. The art is missing, so each icon is one plain placeholder shape. */
object CleanIcons {
    val check: ImageVector = lucide("check", circle(12f, 12f, 6f))
    val fileDown: ImageVector = lucide("fileDown", rect(5f, 2f, 14f, 20f, 2f))
    val info: ImageVector = lucide("info", circle(12f, 12f, 9f))
    val rotate: ImageVector = lucide("rotate", circle(12f, 12f, 9f))
    val trash: ImageVector = lucide("trash", rect(5f, 2f, 14f, 20f, 2f))
    val trophy: ImageVector = lucide("trophy", rect(5f, 2f, 14f, 20f, 2f))
    val type: ImageVector = lucide("type", rect(3f, 3f, 18f, 18f, 2f))
    val wifi: ImageVector = lucide("wifi", circle(12f, 12f, 9f))
}
