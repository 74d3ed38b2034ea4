package com.ixdevia.student.spike.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** The Ask sheet's icons. The art is missing, so each icon is one plain placeholder shape. */
object AskIcons {
    val History: ImageVector = lucide("History", circle(12f, 12f, 9f))
    val lock: ImageVector = lucide("lock", rect(3f, 3f, 18f, 18f, 2f))
    val messageCircle: ImageVector = lucide("messageCircle", circle(12f, 12f, 9f))
    val MessagePlus: ImageVector = lucide("MessagePlus", rect(2f, 6f, 20f, 12f, 2f))
    val MicOff: ImageVector = lucide("MicOff", rect(5f, 2f, 14f, 20f, 2f))
    val Stop: ImageVector = lucide("Stop", rect(3f, 3f, 18f, 18f, 2f))
}
