package com.ixdevia.student.spike.ui.clean

import androidx.compose.ui.graphics.vector.ImageVector
import com.ixdevia.student.spike.ui.icons.lucide
import com.ixdevia.student.spike.ui.icons.rect

/** The map and board icons. The art is missing, so each icon is one plain placeholder shape. */
object MapIcons {
    // Qualified: inside this object the name circle is the member below.
    val circle: ImageVector = lucide("circle", com.ixdevia.student.spike.ui.icons.circle(12f, 12f, 9f))
    val grid: ImageVector = lucide("grid", rect(3f, 3f, 18f, 18f, 2f))
    val rotate: ImageVector = lucide("rotate", com.ixdevia.student.spike.ui.icons.circle(12f, 12f, 9f))
    val trophy: ImageVector = lucide("trophy", rect(5f, 2f, 14f, 20f, 2f))
}
