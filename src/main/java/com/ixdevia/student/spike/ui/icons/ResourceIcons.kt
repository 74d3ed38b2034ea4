/*
 * Collects the resource sheets' ImageVectors, each built by solid from a name and a PlainShapes
 * shape, and maps a row's kind string to one of them through of. Several public icons share a
 * shape, such as list, minimize, trash and zoomOut, which all use bar. The lock glyph is private,
 * so of is the only way to reach it.
 */
package com.ixdevia.student.spike.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** The resource sheets' icons. The art is missing, so each icon is one plain placeholder shape. */
object ResourceIcons {
    val back10: ImageVector = solid("back10", PlainShapes.left)
    val captions: ImageVector = solid("captions", PlainShapes.wide)
    val check: ImageVector = solid("check", PlainShapes.dot)
    val download: ImageVector = solid("download", PlainShapes.down)
    val externalLink: ImageVector = solid("externalLink", PlainShapes.diamond)
    val fileText: ImageVector = solid("fileText", PlainShapes.tall)
    val film: ImageVector = solid("film", PlainShapes.wide)
    val fit: ImageVector = solid("fit", PlainShapes.square)
    val fwd10: ImageVector = solid("fwd10", PlainShapes.right)
    val list: ImageVector = solid("list", PlainShapes.bar)
    /**
     * This is also the fallback of of: any kind that is not matched exactly, such as "Video" or
     * "pdf", returns maximize.
     */
    val maximize: ImageVector = solid("maximize", PlainShapes.square)
    val MessageCircle: ImageVector = solid("MessageCircle", PlainShapes.dot)
    val minimize: ImageVector = solid("minimize", PlainShapes.bar)
    val open: ImageVector = solid("open", PlainShapes.up)
    val pause: ImageVector = solid("pause", PlainShapes.tall)
    val play: ImageVector = solid("play", PlainShapes.dot)
    val trash: ImageVector = solid("trash", PlainShapes.bar)
    val wifi: ImageVector = solid("wifi", PlainShapes.wide)
    val zoomIn: ImageVector = solid("zoomIn", PlainShapes.plus)
    val zoomOut: ImageVector = solid("zoomOut", PlainShapes.bar)

    /**
     * Uses ring, unlike AskIcons.lock, which uses square; only of returns it, for the kind "lock".
     */
    private val lock: ImageVector = solid("lock", PlainShapes.ring)

    /**
     * The glyph of a resource row's kind as `ResourceText.icon` names it: lock, link, video,
     * anim, sim, note; anything else is a figure.
     */
    fun of(kind: String): ImageVector = when (kind) {
        "lock" -> lock
        "link" -> externalLink
        "video" -> film
        "anim" -> play
        "sim" -> open
        "note" -> fileText
        else -> maximize
    }
}
