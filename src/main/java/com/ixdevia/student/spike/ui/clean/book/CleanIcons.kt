/*
 * Holds eight shelf, settings and onboarding icons as ImageVectors, each built by solid from its
 * name and one PlainShapes shape when the object is first touched. Some icons share a shape, such
 * as check and info, which both use dot.
 */
package com.ixdevia.student.spike.ui.clean.book

import androidx.compose.ui.graphics.vector.ImageVector
import com.ixdevia.student.spike.ui.icons.PlainShapes
import com.ixdevia.student.spike.ui.icons.solid

/** The shelf, settings and onboarding icons. The art is missing, so each icon is one plain placeholder shape. */
object CleanIcons {
    val check: ImageVector = solid("check", PlainShapes.dot)
    val fileDown: ImageVector = solid("fileDown", PlainShapes.down)
    val info: ImageVector = solid("info", PlainShapes.dot)
    val rotate: ImageVector = solid("rotate", PlainShapes.ring)
    val trash: ImageVector = solid("trash", PlainShapes.bar)
    val trophy: ImageVector = solid("trophy", PlainShapes.up)
    val type: ImageVector = solid("type", PlainShapes.tall)
    val wifi: ImageVector = solid("wifi", PlainShapes.wide)
}
