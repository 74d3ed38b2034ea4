package com.ixdevia.student.spike.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** The resource sheets' icons. The art is missing, so each icon is one plain placeholder shape. */
object ResourceIcons {
    val back10: ImageVector = lucide("back10", circle(12f, 12f, 9f))
    val captions: ImageVector = lucide("captions", rect(2f, 6f, 20f, 12f, 2f))
    val check: ImageVector = lucide("check", circle(12f, 12f, 6f))
    val download: ImageVector = lucide("download", circle(12f, 12f, 6f))
    val externalLink: ImageVector = lucide("externalLink", rect(3f, 3f, 18f, 18f, 2f))
    val fileText: ImageVector = lucide("fileText", rect(5f, 2f, 14f, 20f, 2f))
    val film: ImageVector = lucide("film", rect(2f, 6f, 20f, 12f, 2f))
    val fit: ImageVector = lucide("fit", rect(3f, 3f, 18f, 18f, 2f))
    val fwd10: ImageVector = lucide("fwd10", circle(12f, 12f, 9f))
    val list: ImageVector = lucide("list", rect(3f, 3f, 18f, 18f, 2f))
    val maximize: ImageVector = lucide("maximize", rect(3f, 3f, 18f, 18f, 2f))
    val MessageCircle: ImageVector = lucide("MessageCircle", circle(12f, 12f, 9f))
    val minimize: ImageVector = lucide("minimize", rect(6f, 6f, 12f, 12f, 2f))
    val open: ImageVector = lucide("open", rect(2f, 6f, 20f, 12f, 2f))
    val pause: ImageVector = lucide("pause", rect(6f, 4f, 12f, 16f, 2f))
    val play: ImageVector = lucide("play", circle(12f, 12f, 9f))
    val trash: ImageVector = lucide("trash", rect(5f, 2f, 14f, 20f, 2f))
    val wifi: ImageVector = lucide("wifi", circle(12f, 12f, 9f))
    val zoomIn: ImageVector = lucide("zoomIn", circle(12f, 12f, 9f))
    val zoomOut: ImageVector = lucide("zoomOut", circle(12f, 12f, 6f))

    private val lock: ImageVector = lucide("lock", rect(4f, 9f, 16f, 12f, 2f))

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
