/*
 * Checks the shipped learn index against the parsed paper and the release's installed chapter
 * parts. Pins mark each indexed chapter OK or DISABLED, depending on whether its part hash
 * matches. Every pool entry's key hashes must be recomputable from the book lines through KeyHash.
 * An edited index must fail its id check, while a reordered and reindented copy keeps the same id.
 */
package com.ixdevia.student.spike.learn.index

import com.ixdevia.student.spike.learn.bookdata.ChapterPinStatus
import com.ixdevia.student.spike.learn.bookdata.ContentContract
import com.ixdevia.student.spike.learn.bookdata.ContentSet
import com.ixdevia.student.spike.learn.bookdata.ContentSet.failure
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class LearnIndexContentTest {
    @Test
    fun indexParsesAndPinsTheContentSet() {
        val index = LearnIndexContract.parse(ContentSet.indexJson)
        val paper = ContentSet.paper()
        val installed = ContentContract.chapterPartShas(ContentSet.releaseJson)
        val pins = LearnIndexContract.pins(index, paper, installed)
        // Three chapters are pinned, and all must be OK against the shipped release.
        assertEquals(3, pins.size)
        assertEquals(setOf(ChapterPinStatus.OK), pins.values.toSet())
        // A chapter whose installed part differs from the pinned one is switched off.
        val changed = installed.mapValues { (k, v) -> if (k.bookChapterId == "c02") "0".repeat(64) else v }
        assertEquals(ChapterPinStatus.DISABLED, LearnIndexContract.pins(index, paper, changed).entries.single { it.key.bookChapterId == "c02" }.value)
        assertEquals("preview", index.channel)
        assertEquals(listOf("phy1-c1-t1", "phy1-c1-t2", "phy1-c2-t1", "phy1-c2-t2"), index.boards.map { it.topicId })
    }

    @Test
    fun keyHashesInTheIndexMatchTheBookLines() {
        val index = LearnIndexContract.parse(ContentSet.indexJson)
        val paper = ContentSet.paper()
        // Resolves refs to lines; !! fails the test if a line is missing.
        fun lines(refs: List<com.ixdevia.student.spike.learn.bookdata.LineRef>) = refs.map { paper.lines.line(it)!! }
        val entries = index.boards.flatMap { b -> b.cells.flatMap { it.pool } }
        // All 17 pool entries across every board and cell are checked.
        assertEquals(17, entries.size)
        for (e in entries) {
            val occ = paper.bank.occurrences.getValue(e.keyOccurrenceId)
            // MCQ entries hash the key label over all option lines, store one hash per option in
            // option order, and hash the keyed option alone. Example entries hash the solution.
            // Written entries hash the part that e.q.part names, with its answer lines and an
            // empty list.
            if (occ.kind == "mcq") {
                val options = occ.options.map { lines(it.lines) }
                assertEquals(KeyHash.mcq(occ.keyLabel!!, options), e.keyHash)
                assertEquals(options.map { KeyHash.optionHash(it) }, e.optionHashes)
                assertEquals(KeyHash.optionHash(lines(occ.options.single { it.label == occ.keyLabel }.lines)), e.keyOptionHash)
            } else if (e.role == PoolRole.EXAMPLE) {
                assertEquals(KeyHash.example(lines(occ.solution)), e.keyHash)
            } else {
                val part = occ.parts.single { it.label == e.q.part }
                assertEquals(KeyHash.written(part.label, lines(part.answer), emptyList()), e.keyHash)
            }
        }
    }

    @Test
    fun aChangedIndexNoLongerMatchesItsId() {
        val o = JSONObject(String(ContentSet.indexJson))
        // Changing one rule without recomputing the id must fail the parse with INDEX_ID_MISMATCH.
        o.getJSONObject("rules").put("minClosable", 1)
        assertEquals("INDEX_ID_MISMATCH", failure { LearnIndexContract.parse(o.toString().toByteArray()) }.code)
        // The same members written in another key order and layout keep the id.
        val reordered = (reorder(JSONObject(String(ContentSet.indexJson))) as JSONObject).toString(2).toByteArray()
        assertEquals(LearnIndexContract.parse(ContentSet.indexJson).indexId, LearnIndexContract.parse(reordered).indexId)
    }

    /**
     * Reverses key iteration order at every object level, keeps array order and returns other
     * values unchanged.
     */
    private fun reorder(v: Any?): Any? = when (v) {
        is JSONObject -> JSONObject().also { out -> v.keys().asSequence().toList().reversed().forEach { out.put(it, reorder(v.get(it))) } }
        is org.json.JSONArray -> org.json.JSONArray().also { out -> for (i in 0 until v.length()) out.put(reorder(v.get(i))) }
        else -> v
    }
}
