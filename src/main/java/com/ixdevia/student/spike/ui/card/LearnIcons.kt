package com.ixdevia.student.spike.ui.card

import androidx.compose.ui.graphics.vector.ImageVector
import com.ixdevia.student.spike.ui.icons.circle
import com.ixdevia.student.spike.ui.icons.lucide
import com.ixdevia.student.spike.ui.icons.rect

/** The session card icons. The art is missing, so each icon is one plain placeholder shape. */
object LearnIcons {
    val arrowRight: ImageVector = lucide("arrowRight", circle(12f, 12f, 6f))
    val bookCheck: ImageVector = lucide("bookCheck", rect(5f, 2f, 14f, 20f, 2f))
    val messageQuestion: ImageVector = lucide("messageQuestion", rect(2f, 6f, 20f, 12f, 2f))
    val sparkle: ImageVector = lucide("sparkle", circle(12f, 12f, 6f))
}
