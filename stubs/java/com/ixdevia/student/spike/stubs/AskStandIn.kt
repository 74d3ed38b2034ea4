// Stand-in, not app code: the local server's Ask (`/api/student/v1/capabilities`, `/api/student/v1/ask`,
// chapter insights). In place of the AI it reads the lines each sent passage names in its own copy of the
// book, answers with the lines that share words with the question and cites their passages, and answers
// `notInBook` when none does. Insights count the lines that answered asks named. An answer costs one AI
// credit of the billing stand-in; without one it is refused as the app expects (AI_CREDITS_REQUIRED).
package com.ixdevia.student.spike.stubs

import java.text.Normalizer
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class AskStandIn(private val content: ContentSet, private val billing: Billing) {
    private class Asked(val pageId: String, val lineKey: String, val question: String, val at: Instant)

    private val asked = ArrayList<Asked>()

    fun capabilities(): JSONObject {
        val books = JSONObject()
        content.bookIds.forEach { books.put(it, JSONObject().put("level", "book")) }
        return JSONObject()
            .put("ask", JSONObject()
                .put("enabled", true)
                .put("features", JSONArray().put("insights-1"))
                .put("insights", JSONObject().put("disclosure", true).put("masked", true))
                .put("policy", JSONObject().put("revision", 1).put("books", books)))
            .put("resources", JSONObject().put("enabled", true).put("events", true))
    }

    @Synchronized
    fun ask(body: JSONObject): Reply {
        if (body.optString("releaseId") != content.releaseId) return Reply.problem(409, "ASK_CONTENT_STALE")
        val words = words(body.optString("question"))
        // Passages of books the capabilities list; each keeps the lines it names that share a word with the question.
        val passages = ContentSet.objects(body.optJSONArray("passages")).filter { it.optString("bookId") in content.bookIds }
        val found = passages.mapNotNull { p ->
            val pageId = p.optString("pageId")
            val hits = keys(p).mapNotNull { key ->
                content.line(pageId, key)?.takeIf { text -> words(text).any { it in words } }?.let { key to it }
            }
            if (hits.isEmpty()) null else Triple(p.optString("id"), pageId, hits)
        }.sortedByDescending { (_, _, hits) -> hits.sumOf { (_, text) -> words(text).count { it in words } } }
            .take(MAX_CITATIONS)
        if (found.isEmpty()) return Reply.json(JSONObject().put("status", "notInBook").put("notInBook", true))
        if (!billing.spendCredit()) return Reply.problem(402, "AI_CREDITS_REQUIRED")
        val now = Instant.now()
        found.forEach { (_, pageId, hits) -> hits.forEach { (key, _) -> asked.add(Asked(pageId, key, body.optString("question"), now)) } }
        val answer = found.flatMap { (_, _, hits) -> hits.map { it.second } }.distinct().joinToString("\n").take(MAX_ANSWER)
        return Reply.json(JSONObject()
            .put("status", "answered").put("notInBook", false).put("source", "book")
            .put("answer", answer)
            .put("citations", JSONArray(found.map { it.first })))
    }

    /** `ask-chapter-insights-1` for one book chapter: per line, how many answered asks named it and the latest questions. */
    @Synchronized
    fun insights(bookChapterId: String): ByteArray? {
        val pages = content.chapterPages[bookChapterId] ?: return null
        val out = JSONObject()
        asked.filter { it.pageId in pages }.groupBy { it.pageId to it.lineKey }.forEach { (at, list) ->
            val recent = JSONArray()
            list.sortedByDescending { it.at }.take(3).forEach { recent.put(JSONObject().put("q", it.question).put("at", it.at.toString())) }
            val lines = out.optJSONObject(at.first)?.optJSONObject("lines") ?: JSONObject().also { out.put(at.first, JSONObject().put("lines", it)) }
            lines.put(at.second, JSONObject().put("n", list.size).put("q", list.map { it.question }.distinct().size).put("recent", recent))
        }
        return JSONObject()
            .put("schema", "ask-chapter-insights-1")
            .put("bookChapterId", bookChapterId)
            .put("bookId", content.chapterBook[bookChapterId])
            .put("releaseId", content.releaseId)
            .put("window", JSONObject().put("days", 30))
            .put("level2From", 75)
            .put("masked", true)
            .put("pages", out)
            .put("faqs", JSONObject())
            .toString().toByteArray(Charsets.UTF_8)
    }

    private fun keys(p: JSONObject): List<String> =
        p.optJSONArray("lineKeys")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()

    companion object {
        const val MAX_CITATIONS = 3
        const val MAX_ANSWER = 1500
        private val WORD = Regex("[\\p{L}\\p{M}\\p{N}]+")

        /** Words of two or more characters, NFC and lower-cased; Bengali vowel signs stay inside their word. */
        fun words(text: String): Set<String> =
            WORD.findAll(Normalizer.normalize(text, Normalizer.Form.NFC).lowercase()).map { it.value }.filter { it.length >= 2 }.toSet()
    }
}
