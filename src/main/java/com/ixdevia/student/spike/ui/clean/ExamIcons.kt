/*
 * Each exam icon is created once, on first access to ExamIcons, by passing solid its name and a
 * different PlainShapes shape; the two chevrons use the down and up shapes.
 */
package com.ixdevia.student.spike.ui.clean

import androidx.compose.ui.graphics.vector.ImageVector
import com.ixdevia.student.spike.ui.icons.PlainShapes
import com.ixdevia.student.spike.ui.icons.solid

/** The exam screens' icons. The art is missing, so each icon is one plain placeholder shape. */
object ExamIcons {
    val archive: ImageVector = solid("archive", PlainShapes.wide)
    val check: ImageVector = solid("check", PlainShapes.dot)
    val chevronDown: ImageVector = solid("chevronDown", PlainShapes.down)
    val chevronUp: ImageVector = solid("chevronUp", PlainShapes.up)
    val gauge: ImageVector = solid("gauge", PlainShapes.diamond)
    val lock: ImageVector = solid("lock", PlainShapes.square)
    val sliders: ImageVector = solid("sliders", PlainShapes.bar)
    val target: ImageVector = solid("target", PlainShapes.ring)
}
