/*
 * Supplies the reader's seven ImageVectors, each made by solid from its name and a PlainShapes
 * shape on the object's first access. The name passed to solid matches the property name exactly,
 * including Trash's capital.
 */
package com.ixdevia.student.spike.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** The reader's icons. The art is missing, so each icon is one plain placeholder shape. */
object BookReaderIcons {
    val bookmark: ImageVector = solid("bookmark", PlainShapes.tall)
    val history: ImageVector = solid("history", PlainShapes.ring)
    val layers: ImageVector = solid("layers", PlainShapes.square)
    val library: ImageVector = solid("library", PlainShapes.wide)
    val messageCircle: ImageVector = solid("messageCircle", PlainShapes.dot)
    val more: ImageVector = solid("more", PlainShapes.down)
    val Trash: ImageVector = solid("Trash", PlainShapes.bar)
}
