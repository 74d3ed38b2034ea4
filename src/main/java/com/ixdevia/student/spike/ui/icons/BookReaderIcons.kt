package com.ixdevia.student.spike.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** The reader's icons. The art is missing, so each icon is one plain placeholder shape. */
object BookReaderIcons {
    val bookmark: ImageVector = lucide("bookmark", rect(5f, 2f, 14f, 20f, 2f))
    val history: ImageVector = lucide("history", circle(12f, 12f, 9f))
    val layers: ImageVector = lucide("layers", rect(3f, 3f, 18f, 18f, 2f))
    val library: ImageVector = lucide("library", rect(5f, 2f, 14f, 20f, 2f))
    val messageCircle: ImageVector = lucide("messageCircle", circle(12f, 12f, 9f))
    val more: ImageVector = lucide("more", circle(12f, 12f, 6f))
    val Trash: ImageVector = lucide("Trash", rect(5f, 2f, 14f, 20f, 2f))
}
