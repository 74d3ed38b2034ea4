// Stand-in, not app code: the local server's resources for the paper (`resource-set-1`) and their media
// (`/media/{sha256}`). One free resource (a diagram, stubs/media/figure.svg) and one locked one (an
// html5-sandbox simulation, stubs/media/sim.html, which the app's commerce guard keeps closed while
// billing answers unpaid), both anchored at the end of the topic map's first topic.
package com.ixdevia.student.spike.stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class ResourceStandIn(private val content: ContentSet, mediaDir: File) {
    private val figure = File(mediaDir, "figure.svg").readBytes()
    private val sim = File(mediaDir, "sim.html").readBytes()
    private val media = listOf(figure, sim).associateBy { Digest.sha256(it) }

    private val body: ByteArray by lazy { build().toString().toByteArray(Charsets.UTF_8) }

    /** The paper's resource set; null (404, "none") for any other paper. */
    fun set(paperId: String): ByteArray? = body.takeIf { paperId == content.paperId }

    fun media(sha256: String): ByteArray? = media[sha256]

    private fun build(): JSONObject {
        val topicId = content.topics.entries.firstOrNull { it.value == "topic" }?.key ?: content.topics.keys.first()
        val anchors = JSONArray().put(JSONObject().put("anchorId", "a1").put("topicId", topicId).put("position", "topic-end"))
        val resources = JSONArray()
            .put(JSONObject()
                .put("resourceId", "res-figure0001").put("version", 1).put("kind", "diagram")
                .put("title", JSONObject().put("bn", "চিত্র")).put("rightsId", RIGHTS)
                .put("payload", JSONObject()
                    .put("light", JSONObject().put("sha256", Digest.sha256(figure)).put("bytes", figure.size).put("mediaType", "image/svg+xml"))
                    .put("alt", JSONObject().put("bn", "চিত্র")))
                .put("anchors", anchors))
            .put(JSONObject()
                .put("resourceId", "res-simulat001").put("version", 1).put("kind", "simulation")
                .put("title", JSONObject().put("bn", "সিমুলেশন")).put("rightsId", RIGHTS)
                .put("commerceLocked", true)
                .put("payload", JSONObject()
                    .put("runtime", "html5-sandbox").put("sha256", Digest.sha256(sim)).put("bytes", sim.size).put("source", "owner"))
                .put("anchors", anchors))
        return JSONObject()
            .put("schema", "resource-set-1")
            .put("paperId", content.paperId)
            .put("setId", "rs1:" + Digest.hashOf(resources).take(32))
            .put("setVersion", 1)
            .put("builtAgainst", JSONObject().put("releaseId", content.releaseId))
            .put("rights", JSONArray().put(JSONObject()
                .put("rightsId", RIGHTS).put("basis", "owner")
                .put("allows", JSONObject().put("stream", true).put("offline", true))
                .put("validUntil", JSONObject.NULL)))
            .put("resources", resources)
    }

    companion object {
        const val RIGHTS = "local-own"
    }
}
