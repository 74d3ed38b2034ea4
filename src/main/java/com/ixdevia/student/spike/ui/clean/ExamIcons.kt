package com.ixdevia.student.spike.ui.clean

import androidx.compose.ui.graphics.vector.ImageVector
import com.ixdevia.student.spike.ui.icons.circle
import com.ixdevia.student.spike.ui.icons.lucide
import com.ixdevia.student.spike.ui.icons.rect

/** The exam screens' icons. The art is missing, so each icon is one plain placeholder shape. */
object ExamIcons {
    val archive: ImageVector = lucide("archive", rect(2f, 6f, 20f, 12f, 2f))
    val check: ImageVector = lucide("check", circle(12f, 12f, 6f))
    val chevronDown: ImageVector = lucide("chevronDown", circle(12f, 12f, 6f))
    val chevronUp: ImageVector = lucide("chevronUp", circle(12f, 12f, 6f))
    val gauge: ImageVector = lucide("gauge", circle(12f, 12f, 9f))
    val lock: ImageVector = lucide("lock", rect(3f, 3f, 18f, 18f, 2f))
    val sliders: ImageVector = lucide("sliders", rect(2f, 6f, 20f, 12f, 2f))
    val target: ImageVector = lucide("target", circle(12f, 12f, 9f))
}
