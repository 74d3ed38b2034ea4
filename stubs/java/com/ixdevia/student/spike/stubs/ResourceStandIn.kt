// Stand-in, not app code: the local server's resources for the paper (`resource-set-1`) and their media
// (`/media/{sha256}`): one of every kind, anchored at the end of the topic map's first topic. A free
// diagram (stubs/media/figure.svg), a note and a link; a video (stubs/media/video.mp4, a placeholder
// file, with the WebVTT captions stubs/media/captions.vtt), an animation of two steps and a locked html5-sandbox
// simulation (stubs/media/sim.html), which the app's commerce guard keeps closed while billing answers
// unpaid; and a second diagram gated behind a book line: it opens once that line's question has had
// its answer shown.
package com.ixdevia.student.spike.stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class ResourceStandIn(private val content: ContentSet, mediaDir: File) {
    private val figure = File(mediaDir, "figure.svg").readBytes()
    private val sim = File(mediaDir, "sim.html").readBytes()
    private val video = File(mediaDir, "video.mp4").readBytes()
    private val captions = File(mediaDir, "captions.vtt").readBytes()
    private val media = listOf(figure, sim, video, captions).associateBy { Digest.sha256(it) }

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
                .put("payload", figurePayload())
                .put("anchors", anchors))
            .put(JSONObject()
                .put("resourceId", "res-simulat001").put("version", 1).put("kind", "simulation")
                .put("title", JSONObject().put("bn", "সিমুলেশন")).put("rightsId", RIGHTS)
                .put("commerceLocked", true)
                .put("payload", JSONObject()
                    .put("runtime", "html5-sandbox").put("sha256", Digest.sha256(sim)).put("bytes", sim.size).put("source", "owner"))
                .put("anchors", anchors))
            .put(JSONObject()
                .put("resourceId", "res-video00001").put("version", 1).put("kind", "video")
                .put("title", JSONObject().put("bn", "ভিডিও")).put("rightsId", RIGHTS)
                .put("payload", JSONObject().put("durationSec", 10)
                    .put("files", JSONArray().put(JSONObject().put("q", "lo").put("sha256", Digest.sha256(video)).put("bytes", video.size)))
                    .put("captions", JSONArray().put(JSONObject().put("lang", "bn").put("sha256", Digest.sha256(captions)).put("bytes", captions.size))))
                .put("anchors", anchors))
            .put(JSONObject()
                .put("resourceId", "res-animat0001").put("version", 1).put("kind", "animation")
                .put("title", JSONObject().put("bn", "অ্যানিমেশন")).put("rightsId", RIGHTS)
                .put("payload", JSONObject()
                    .put("scene", JSONObject().put("v", 1).put("use", "kin.graphs")
                        .put("steps", JSONArray().put(JSONObject().put("para", 0)).put(JSONObject().put("para", 1))))
                    .put("paragraphs", JSONArray().put("গাড়িটি সমবেগে চলে: অবস্থান-সময় লেখ একটি সরলরেখা।")
                        .put("বেগ বাড়লে রেখাটি আরও খাড়া হয়।")))
                .put("anchors", anchors))
            .put(JSONObject()
                .put("resourceId", "res-note000001").put("version", 1).put("kind", "note")
                .put("title", JSONObject().put("bn", "নোট")).put("rightsId", RIGHTS)
                .put("payload", JSONObject().put("blocks", JSONArray()
                    .put(JSONObject().put("type", "text").put("bn", "মৌলিক রাশি সাতটি; অন্য সব রাশি এদের থেকে লব্ধ।"))
                    .put(JSONObject().put("type", "math").put("latex", "[F] = MLT^{-2}"))))
                .put("anchors", anchors))
            .put(JSONObject()
                .put("resourceId", "res-link000001").put("version", 1).put("kind", "link")
                .put("title", JSONObject().put("bn", "লিংক")).put("rightsId", RIGHTS)
                .put("payload", JSONObject().put("url", "https://en.wikipedia.org/wiki/International_System_of_Units"))
                .put("anchors", anchors))
            .put(JSONObject()
                .put("resourceId", "res-gated00001").put("version", 1).put("kind", "diagram")
                .put("title", JSONObject().put("bn", "উত্তরের চিত্র")).put("rightsId", RIGHTS)
                .put("payload", figurePayload())
                .put("anchors", JSONArray().put(gated(topicId))))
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

    /** The diagram payload of stubs/media/figure.svg, shared by the free and the gated diagram. */
    private fun figurePayload(): JSONObject = JSONObject()
        .put("light", JSONObject().put("sha256", Digest.sha256(figure)).put("bytes", figure.size).put("mediaType", "image/svg+xml"))
        .put("alt", JSONObject().put("bn", "চিত্র"))

    /** An anchor on the stem of the book's first question, gated until that question's answer is shown. */
    private fun gated(topicId: String): JSONObject {
        val stem = "phy1-proj.2026.p02#s-G03D1GFS"
        return JSONObject().put("anchorId", "a2").put("topicId", topicId)
            .put("lines", JSONObject().put("bookId", "phy1-proj").put("editionId", "2026").put("bookChapterId", "c01")
                .put("from", stem).put("to", stem))
            .put("gate", JSONObject().put("kind", "after-answer-shown").put("occurrenceId", "o-c01-1"))
    }

    companion object {
        const val RIGHTS = "local-own"
    }
}
