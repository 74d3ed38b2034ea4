package com.ixdevia.student.spike.resources

// The resource kinds. Nested, not flat: the fields that belong to one kind only
// (the parts of a video, the sceneJson and beats of a scene) go away by type.
sealed interface ResPayload {
    data class Video(
        val durationSec: Int,
        val files: List<VideoFile>,
        val poster: MediaRef?,
        val captions: List<Caption>,
        val parts: List<VideoPart>,
    ) : ResPayload {
        /**
         * Picks the first file whose q matches, so a later file with the same q is never returned;
         * gives null when none match.
         */
        fun file(q: String) = files.firstOrNull { it.q == q }
        /**
         * True as soon as one file is offline; an empty file list gives false.
         */
        val offline: Boolean get() = files.any { it.offline }
    }

    data class Diagram(
        val light: MediaRef,
        val dark: MediaRef?,
        val alt: String,
    ) : ResPayload

    data class HtmlSim(
        val sha256: String,
        val bytes: Long,
        val source: String,
        val simId: String?,
        val fileVersion: String?,
        val publishedOn: String?,
        val locale: String?,
    ) : ResPayload

    // An external link, not a hosted file: its url plus the url's host.
    data class Link(
        val url: String,
        val host: String,
        val title: String?,
        val durationSec: Int?,
    ) : ResPayload

    data class Note(
        val blocks: List<NoteBlock>,
    ) : ResPayload

    /**
     * skinsOk and beatsJson have defaults, so a scene built without them counts as skins-ok and
     * has no beats.
     */
    data class Scene(
        val sceneJson: String,
        val paragraphs: List<String>,
        val uses: List<String>,
        val skin: String?,
        val pack: Int,
        val skinPack: Int,
        val steps: Int,
        val challenges: List<Challenge>,
        val skinsOk: Boolean = true,
        val beatsJson: String? = null,
    ) : ResPayload
}
