package com.ixdevia.student.spike.ui.clean

import androidx.compose.ui.graphics.vector.ImageVector
import com.ixdevia.student.spike.ui.icons.PlainShapes
import com.ixdevia.student.spike.ui.icons.solid

/** The map and board icons. The art is missing, so each icon is one plain placeholder shape. */
object MapIcons {
    val circle: ImageVector = solid("circle", PlainShapes.ring)
    val grid: ImageVector = solid("grid", PlainShapes.square)
    val rotate: ImageVector = solid("rotate", PlainShapes.left)
    val trophy: ImageVector = solid("trophy", PlainShapes.up)
}
