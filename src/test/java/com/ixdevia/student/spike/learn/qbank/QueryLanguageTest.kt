/*
 * Tests the Bengali search-box language and the query engine over a three-question paper built in
 * memory. The PaperData itself is empty: its bank has no occurrences and its LineSource resolves
 * nothing. The vocab, topic map and bank arrive as raw JSON files through RawPaper.attach.
 * QueryParser turns typed text into chips and a filters JSON, and QueryEngine.run applies that
 * JSON, returning items, facets, an error code or an empty-result reason.
 */
package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LineSource
import com.ixdevia.student.spike.learn.bookdata.PaperData
import com.ixdevia.student.spike.learn.bookdata.QuestionBank
import com.ixdevia.student.spike.learn.bookdata.TopicMap
import com.ixdevia.student.spike.learn.bookdata.Vocab
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The search-box language over a three-question paper: q1 cq 2019, q2 mcq 2021, q3 cq 2021, all Dhaka board. */
class QueryLanguageTest {

    /**
     * Raw JSON the attached paper reads by path: one board institution and one exam, a topic map
     * with no nodes, and the three occurrences.
     */
    private val files = mapOf(
        "paper-core/vocab-1.json" to """{
            "institutions":[{"institutionId":"dhaka","kind":"board","names":{"bn":"ঢাকা বোর্ড"},"aliases":["ঢাকা বোর্ড"]}],
            "exams":[{"examId":"ssc-dhaka","institutionIds":["dhaka"]}]}""",
        "paper-core/topic-map-1.json" to """{"paperId":"phy-1","nodes":[]}""",
        "paper-core/question-bank-1.json" to """{"occurrences":[${occ("q1", "cq", 2019)},${occ("q2", "mcq", 2021)},${occ("q3", "cq", 2021)}]}""",
    )

    /**
     * Occurrence o-<id> of question <id> in book b1, with one parsed exam source from dhaka whose
     * session starts and ends in the given year.
     */
    private fun occ(cq: String, kind: String, year: Int) = """{"occurrenceId":"o-$cq","canonicalQuestionId":"$cq","bookId":"b1",
        "kind":"$kind","sources":[{"sourceId":"s-$cq","kind":"exam","institutionId":"dhaka","examId":"ssc-dhaka",
        "session":{"startYear":$year,"endYear":$year},"parse":{"status":"parsed"}}]}"""

    /**
     * Only the release id, channel, topic map and vocab carry data here; the questions reach the
     * query side only through the files attached below.
     */
    private val paper = PaperData(
        "r1", "preview", emptyList(), TopicMap("m1", 1, "phy", "Physics", "phy-1", "Physics 1", emptyList()),
        Vocab("1", files.getValue("paper-core/vocab-1.json")), emptyMap(), QuestionBank(emptyMap(), emptyMap(), emptyMap()),
        null, emptyMap(), emptyMap(), emptyMap(),
        object : LineSource {
            override fun page(pageId: String) = null
            override fun stub(pageId: String) = null
            override fun line(ref: LineRef) = null
        },
        emptyList(), emptyList(), null,
    ).also { p ->
        RawPaper.attach(p, { path -> files[path]?.toByteArray() }, """{"releaseId":"r1","channel":"preview","contains":[]}""".toByteArray())
    }

    /**
     * The engine gets no other papers or lists, and the parser shares its release anchor.
     */
    private val engine = QueryEngine(paper, null, emptyList(), emptyList(), emptyList())
    private val parser = QueryParser(paper, engine.releaseAnchor)

    /**
     * Only the filters JSON is set; every other QueryInput field is null.
     */
    private fun run(filtersJson: String) = engine.run(QueryInput(filtersJson, null, null, null, null, null))

    @Test
    fun typedQueryFiltersTheBank() {
        val parsed = parser.parse("ঢাকা বোর্ড ২০২১ সালের সৃজনশীল প্রশ্ন")
        assertNull(parsed.error)
        // The typed text yields exactly three chips in this order and leaves no unmatched words.
        assertEquals(listOf("institution", "years", "kind"), parsed.chips.map { it.dimension })
        assertEquals(emptyList<String>(), parsed.leftover)
        val filters = JSONObject(parsed.filtersJson)
        assertEquals("dhaka", filters.getJSONArray("institution").getString(0))
        assertEquals(2021, filters.getJSONObject("years").getInt("from"))

        val result = run(parsed.filtersJson)
        assertNull(result.error)
        // Of q1 (cq, 2019), q2 (mcq, 2021) and q3 (cq, 2021), only q3 is a cq from 2021.
        assertEquals(listOf("q3"), result.items.map { it.q.canonicalQuestionId })
    }

    @Test
    fun facetsCountEachQuestionOncePerValue() {
        // An empty filter keeps all three questions.
        val result = run("{}")
        assertEquals(3, result.total)
        fun facet(dim: String) = result.facets.filter { it.dimension == dim }.associate { it.value to it.count }
        // Each facet value counts questions: 2021 holds q2 and q3, and all three share the one
        // exam.
        assertEquals(mapOf("2019" to 1, "2021" to 2), facet("year"))
        assertEquals(mapOf("cq" to 2, "mcq" to 1), facet("kind"))
        assertEquals(mapOf("ssc-dhaka" to 3), facet("exam"))
    }

    @Test
    fun badQueriesFailClosed() {
        // A reversed range is consumed but yields no years filter.
        val reversed = parser.parse("২০২১ থেকে ২০১৯")
        assertEquals("INVALID_RANGE", reversed.error)
        // The filters stay an empty object, so the reversed range restricts nothing.
        assertEquals("{}", reversed.filtersJson)

        // The engine rejects the same reversed range when it comes in as filters JSON.
        assertEquals("INVALID_RANGE", run("""{"years":{"from":2021,"to":2019}}""").error)
        run("""{"marks":[5]}""").let {
            assertEquals("UNSUPPORTED_FILTER", it.error)
            // unsupported names the rejected dimension.
            assertEquals("marks", it.unsupported)
        }
        // An id the paper does not know gives an empty result with its reason, not an error.
        run("""{"institution":["nowhere"]}""").let {
            assertNull(it.error)
            assertEquals("UNKNOWN_VALUE", it.reason)
            assertEquals(0, it.total)
        }
    }
}
