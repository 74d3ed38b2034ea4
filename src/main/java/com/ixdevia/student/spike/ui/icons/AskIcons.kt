/*
 * Gives the Ask sheet six ImageVectors, each made once by solid from its name and a PlainShapes
 * shape. lock and Stop share square, and the property names keep their mixed casing.
 */
package com.ixdevia.student.spike.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** The Ask sheet's icons. The art is missing, so each icon is one plain placeholder shape. */
object AskIcons {
    val History: ImageVector = solid("History", PlainShapes.ring)
    val lock: ImageVector = solid("lock", PlainShapes.square)
    val messageCircle: ImageVector = solid("messageCircle", PlainShapes.dot)
    val MessagePlus: ImageVector = solid("MessagePlus", PlainShapes.plus)
    val MicOff: ImageVector = solid("MicOff", PlainShapes.bar)
    val Stop: ImageVector = solid("Stop", PlainShapes.square)
}
