/*
 * Each icon is built once, when LearnIcons is first accessed, by giving solid a name and one shape
 * from PlainShapes; every card that uses the icon then shares that same vector.
 */
package com.ixdevia.student.spike.ui.card

import androidx.compose.ui.graphics.vector.ImageVector
import com.ixdevia.student.spike.ui.icons.PlainShapes
import com.ixdevia.student.spike.ui.icons.solid

/** The session card icons. The art is missing, so each icon is one plain placeholder shape. */
object LearnIcons {
    val arrowRight: ImageVector = solid("arrowRight", PlainShapes.right)
    val bookCheck: ImageVector = solid("bookCheck", PlainShapes.tall)
    val messageQuestion: ImageVector = solid("messageQuestion", PlainShapes.dot)
    val sparkle: ImageVector = solid("sparkle", PlainShapes.diamond)
}
