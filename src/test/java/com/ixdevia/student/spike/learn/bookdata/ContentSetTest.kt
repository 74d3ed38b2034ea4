/*
 * Runs the shipped release through ContentContract.verify and PaperParser and checks what comes
 * out. The tests edit one input at a time and expect a specific failure code and location: a
 * channel, one byte of a chapter file, or a rights entry. The last test walks one book line up the
 * topic map to its chapter and back to the book chapter aligned to it.
 */
package com.ixdevia.student.spike.learn.bookdata

import com.ixdevia.student.spike.learn.bookdata.ContentSet.failure
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ContentSetTest {
    /**
     * A content file of chapter c02, used as the file whose bytes are changed.
     */
    private val chapterFile = "book-chapter/phy1-proj/2026/c02/book-content-1.json"

    @Test
    fun contentSetVerifiesAndParses() {
        // Preview notes the unreviewed content; the answer keys were checked; nothing fails.
        val codes = ContentSet.verify().map { it.code to it.severity }.toSet()
        assertEquals(setOf("REVIEW_UNCONFIRMED" to "info"), codes)

        val paper = ContentSet.paper()
        assertEquals("physics-1", paper.paperId)
        assertEquals("preview", paper.channel)
        // single() also requires phy1-proj to have exactly one edition.
        assertEquals(listOf("c01", "c02"), paper.books.getValue("phy1-proj").editions.single().chapters.map { it.bookChapterId })
        assertEquals(7, paper.stubs.size)
        // Every line a question names resolves to a loaded line.
        val occurrences = paper.bank.occurrences.values
        assertEquals(4, occurrences.count { it.kind == "mcq" })
        assertEquals(3, occurrences.count { it.kind == "cq" })
        for (o in occurrences) {
            // Every LineRef an occurrence names: stem, stimulus, option lines, part lines and
            // answers, solution, and the key line when there is one.
            val refs = o.stem + o.stimulus + o.options.flatMap { it.lines } + o.parts.flatMap { it.lines + it.answer } + o.solution + listOfNotNull(o.keyLine)
            // The ref's value is the assertion message, so a failure names the unresolved line.
            for (ref in refs) assertNotNull(ref.value, paper.lines.line(ref))
        }
        val q1 = paper.bank.occurrencesOf("q-phy1-1").single()
        assertEquals("B", q1.keyLabel)
        // options[1] is the second option, the one key label B selects; its line must hold a
        // single text run.
        assertEquals("খ. ভর", (paper.lines.line(q1.options[1].lines.single())!!.runs.single() as Run.Text).text)
        assertEquals(listOf("ক", "খ", "গ", "ঘ"), paper.bank.occurrencesOf("q-phy1-3").single().parts.map { it.label })
    }

    @Test
    fun unreviewedContentIsRefusedOutsidePreview() {
        // Only the release's channel is changed, to pilot, so its file hashes still match.
        val release = JSONObject(String(ContentSet.releaseJson)).put("channel", "pilot").toString().toByteArray()
        // A pilot release checked for pilot fails on unreviewed content. The unchanged preview
        // release checked for pilot only fails earlier, on its channel.
        assertEquals("REVIEW_UNCONFIRMED", failure { ContentSet.verify(release, channels = setOf("pilot")) }.code)
        assertEquals("CHANNEL_REJECTED", failure { ContentSet.verify(channels = setOf("pilot")) }.code)
    }

    @Test
    fun aCopyWithOneChangedByteIsRejected() {
        val bytes = File(ContentSet.releaseDir, chapterFile).readBytes()
        // The first dot byte becomes a comma; the length stays the same, so only the content hash
        // can tell.
        val i = bytes.indexOf('.'.code.toByte())
        bytes[i] = ','.code.toByte()
        val e = failure { ContentSet.verify(files = ContentSet.files(mapOf(chapterFile to bytes))) }
        assertEquals("HASH_MISMATCH", e.code)
        assertEquals(chapterFile, e.where)
        // A chapter with none of its files present is not installed, which is not a mismatch.
        ContentSet.verify(files = ContentSet.files().let { all -> PaperFiles { p -> if (p.contains("/c02/")) null else all.read(p) } })
    }

    @Test
    fun rightsThatDisagreeAreRejected() {
        val release = JSONObject(String(ContentSet.releaseJson))
        // Only phy1-proj's textDisplay changes, and the failure points at that rights entry.
        release.getJSONObject("rights").getJSONObject("phy1-proj").put("textDisplay", "excerpt")
        val e = failure { ContentSet.verify(release.toString().toByteArray()) }
        assertEquals("RIGHTS_INCONSISTENT", e.code)
        assertEquals("release.json#/rights/phy1-proj", e.where)
    }

    @Test
    fun aLineResolvesToItsTopic() {
        val paper = ContentSet.paper()
        val map = paper.topicMap
        // The velocity definition on page p04: the knowledge item holding it names its subtopic.
        val line = paper.lines.page("phy1-proj.2026.p04")!!.lines.first { it.textKey.startsWith(SearchKey.key1("একক সময়ে বস্তুর সরণকে")) }
        // single() requires exactly one knowledge item to list the line.
        val item = paper.items.values.single { line.ref in it.lines }
        // Each !! fails the test if a subtopic or parent link is missing.
        val subtopic = map.node(item.primarySubtopic!!)!!
        val topic = map.node(subtopic.parentId!!)!!
        val chapter = map.node(topic.parentId!!)!!
        assertEquals(listOf("phy1-c2-t1-s2", "phy1-c2-t1", "phy1-c2"), listOf(subtopic, topic, chapter).map { it.topicId })
        assertEquals(listOf(TopicLevel.SUBTOPIC, TopicLevel.TOPIC, TopicLevel.CHAPTER), listOf(subtopic, topic, chapter).map { it.level })
        // children(null) gives the nodes without a parent, here the two chapters in order.
        assertEquals(listOf("phy1-c1", "phy1-c2"), map.children(null).map { it.topicId })
        // subtopicsOf reaches past the topic level, giving the subtopics of both c2 topics in
        // order.
        assertEquals(listOf("phy1-c2-t1-s1", "phy1-c2-t1-s2", "phy1-c2-t2-s1", "phy1-c2-t2-s2"), map.subtopicsOf("phy1-c2").map { it.topicId })
        assertTrue(subtopic.topicId in map.descendants(chapter.topicId))
        // The book chapter the line sits in is aligned to that chapter topic.
        val stub = paper.lines.stub(line.ref.pageId)!!
        val bookChapter = paper.books.getValue(stub.bookId).editions.single().chapters.single { it.bookChapterId == stub.bookChapterId }
        assertEquals(listOf(chapter.topicId), bookChapter.alignment)
    }
}
