/*
 * Checks ResourceSetJson.parse on resource-set-1 documents built in memory. res makes one resource
 * with a shared anchor and a kind-specific payload. set wraps resources into a set for paper p1
 * and encodes it as UTF-8 bytes. Well-formed resources must land in typed ResPayload fields, a
 * malformed resource is reported in dropped with its reason while the rest are kept, and a set
 * checked against another paper yields null.
 */
package com.ixdevia.student.spike.resources

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What resource-set-1 carries lands in the fields the sheets read. */
@RunWith(RobolectricTestRunner::class)
class ResourceSetJsonTest {
    /**
     * A 64-character hex string, the length of a SHA-256 digest written in hex. It fills every
     * sha256 field below.
     */
    private val sha = "a".repeat(64)
    private val anchors = JSONArray().put(JSONObject().put("anchorId", "a1").put("topicId", "t1").put("position", "topic-end"))

    /**
     * Every resource shares version 2, progressResets true, a Bengali title, and the same
     * topic-end anchor.
     */
    private fun res(id: String, kind: String, payload: JSONObject) = JSONObject()
        .put("resourceId", id).put("version", 2).put("kind", kind).put("progressResets", true)
        .put("title", JSONObject().put("bn", "শিরোনাম")).put("payload", payload).put("anchors", anchors)

    private fun set(vararg resources: JSONObject) = JSONObject()
        .put("schema", "resource-set-1").put("paperId", "p1").put("setId", "rs1:x").put("setVersion", 1)
        .put("resources", JSONArray(resources.toList())).toString().toByteArray()

    @Test
    fun videoPartsLinkTitlesAndFigureTextReachTheirFields() {
        val video = res("res-video00001", "video", JSONObject().put("durationSec", 120)
            .put("files", JSONArray().put(JSONObject().put("q", "lo").put("sha256", sha).put("bytes", 10)))
            .put("captions", JSONArray().put(JSONObject().put("sha256", sha).put("bytes", 5)))
            .put("parts", JSONArray().put(JSONObject().put("atSec", 30).put("title", JSONObject().put("bn", "দ্বিতীয় অংশ")))))
        // The link's title comes from linkCheck rather than from the resource's own title object.
        val link = res("res-link000001", "link", JSONObject().put("url", "https://www.youtube.com/watch?v=x")
            .put("linkCheck", JSONObject().put("title", "বাইরের ভিডিও")))
        val figure = res("res-figure0001", "diagram", JSONObject()
            .put("light", JSONObject().put("sha256", sha).put("bytes", 100).put("mediaType", "image/svg+xml"))
            .put("alt", JSONObject().put("bn", "একটি চিত্র")))
        // The second argument is the expected paper id, and it matches the set's p1.
        val parsed = ResourceSetJson.parse(set(video, link, figure), "p1")!!

        // An empty dropped map means all three resources passed.
        assertEquals(emptyMap<String, String>(), parsed.dropped)
        val v = parsed.byId("res-video00001")!!
        assertTrue(v.progressResets)
        assertEquals("দ্বিতীয় অংশ", (v.payload as ResPayload.Video).parts.single().title)
        assertEquals("বাইরের ভিডিও", (parsed.byId("res-link000001")!!.payload as ResPayload.Link).title)
        assertEquals("youtube", (parsed.byId("res-link000001")!!.payload as ResPayload.Link).host)
        assertEquals("একটি চিত্র", (parsed.byId("res-figure0001")!!.payload as ResPayload.Diagram).alt)
    }

    @Test
    fun aBadResourceIsDroppedAndAnotherPapersSetRefused() {
        // A video payload with only durationSec and no files or captions.
        val broken = res("res-video00002", "video", JSONObject().put("durationSec", 120))
        val figure = res("res-figure0001", "diagram", JSONObject()
            .put("light", JSONObject().put("sha256", sha).put("bytes", 100)))
        // Parsed without a paper id argument.
        val parsed = ResourceSetJson.parse(set(broken, figure))!!
        // dropped maps each rejected resource id to the reason it was dropped.
        assertEquals(mapOf("res-video00002" to ResourceSetJson.DROP_SCHEMA), parsed.dropped)
        assertEquals(listOf("res-figure0001"), parsed.resources.map { it.id })
        // The same valid set, checked against p2, is refused as a whole.
        assertNull(ResourceSetJson.parse(set(figure), "p2"))
    }
}
