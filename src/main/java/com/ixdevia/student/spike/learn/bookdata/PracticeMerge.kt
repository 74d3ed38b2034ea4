/*
 * Turns the confirmed practice questions of chapter documents into bank records and answer
 * objects. `merge` filters each document with `confirmed`, then adds one occurrence and one
 * canonical question per survivor to a copy of the bank. Both records share the id from
 * `canonicalId`, and the occurrence id is the `practiceId` itself, so the canonical's
 * `occurrences` list points back at it. `answers` applies the same confirmed-plus-`practiceId`
 * filter, producing `AiAnswer`s whose `occurrenceId` matches those occurrences.
 */
package com.ixdevia.student.spike.learn.bookdata

import org.json.JSONArray
import org.json.JSONObject

/**
 * Merges confirmed practice questions into a question-bank JSON document.
 *
 * Pure JSON.
 */
object PracticeMerge {

    /**
     * Stored as `originId` on every occurrence built here, marking it as practice-derived rather
     * than book-derived.
     */
    const val ORIGIN = "ai-practice"

    /** Every confirmed question of [doc] that has a `practiceId`. */
    fun confirmed(doc: JSONObject): List<JSONObject> =
        J.objects(doc, "questions").filter {
            // Both conditions are required, so later `!!` reads of `practiceId` on these results
            // cannot fail.
            J.reviewStatus(it) == "confirmed" && J.str(it, "practiceId") != null
        }

    /** A practice question as an occurrence record with origin `ai-practice`. */
    fun occurrence(k: ChapterKey, q: JSONObject, order: Int): JSONObject {
        // Only safe for questions that passed `confirmed`; any other question with no `practiceId`
        // throws here.
        val practiceId = J.str(q, "practiceId")!!
        // The same review object is stored on the occurrence and read again by `link` for its `by`
        // value.
        val review = J.obj(q, "review")
            ?: JSONObject().put("status", "confirmed")
        // Any kind other than `cq`, including a missing kind, counts as simple.
        val simple = J.str(q, "kind") != "cq"
        val parts = JSONArray().apply {
            // Parts are copied only for `cq` questions, keeping label, lines and marks but
            // starting answer, solution and topic links empty.
            if (!simple) J.objects(q, "parts").forEach { p ->
                put(
                    JSONObject()
                        .put("label", J.str(p, "label") ?: "")
                        .put("lines", J.arr(p, "lines") ?: JSONArray())
                        .put("marks", p.opt("marks") ?: JSONObject.NULL)
                        .put("answer", JSONArray())
                        .put("solution", JSONArray())
                        .put("topicLinks", JSONArray()),
                )
            }
        }
        // For a simple question the source `stem` stays as `stem`; for `cq` it moves to `stimulus`
        // and `stem` is empty.
        return JSONObject()
            .put("occurrenceId", practiceId)
            .put("bookId", k.bookId)
            .put("editionId", k.editionId)
            .put("bookChapterId", k.bookChapterId)
            .put("kind", J.str(q, "kind") ?: "short")
            .put("origin", JSONObject().put("originId", ORIGIN))
            .put(
                "bookOrder",
                JSONObject().put("orderBase", 0).put("pageSequence", 1_000_000).put("lineOrder", order),
            )
            .put("stem", if (simple) (J.arr(q, "stem") ?: JSONArray()) else JSONArray())
            .put("stimulus", if (simple) JSONArray() else (J.arr(q, "stem") ?: JSONArray()))
            .put("options", J.arr(q, "options") ?: JSONArray())
            .put("parts", parts)
            .put("topicLinks", JSONArray().put(link(q, review)))
            .put("review", review)
            .put("canonicalQuestionId", canonicalId(practiceId))
            .put("sources", JSONArray())
            .put("sourceLines", JSONArray())
            .put("answeredBy", JSONArray())
            .put("flags", JSONArray())
    }

    /** A practice question as the canonical question it seeds, linked to its occurrence. */
    fun canonical(q: JSONObject): JSONObject {
        val practiceId = J.str(q, "practiceId")!!
        val review = J.obj(q, "review")
            ?: JSONObject().put("status", "confirmed")
        return JSONObject()
            .put("canonicalQuestionId", canonicalId(practiceId))
            .put("occurrences", JSONArray().put(practiceId))
            .put("topicLinks", JSONArray().put(link(q, review)))
            .put("review", review)
            .put("answer", JSONObject().put("agreement", "none"))
            .put("status", "active")
    }

    /**
     * Example: `practiceId` "p7" gives "cq-p7", the id shared by the occurrence's
     * `canonicalQuestionId` and the canonical record.
     */
    fun canonicalId(practiceId: String) = "cq-$practiceId"

    /**
     * Every practice question gets exactly one primary, confirmed topic link, falling back to
     * "ai:practice-check" when the review names no reviewer.
     */
    private fun link(q: JSONObject, review: JSONObject): JSONObject =
        JSONObject()
            .put("topicId", J.str(q, "topicId") ?: "")
            .put("role", "primary")
            .put("status", "confirmed")
            .put("by", J.str(review, "by") ?: "ai:practice-check")

    /**
     * Appends the confirmed practice questions of all [docs] to a copy of [bank]. When no
     * document has a confirmed practice question, [bank] itself is returned unchanged.
     */
    fun merge(bank: JSONObject, docs: List<Pair<ChapterKey, JSONObject>>): JSONObject {
        val any = docs.any { confirmed(it.second).isNotEmpty() }
        // No copy is made in this case, so the caller gets back the very object it passed.
        if (!any) return bank
        // A string round trip makes a deep copy, so appending below never changes `bank`.
        val out = JSONObject(bank.toString())
        // Missing arrays are created and attached to the copy before anything is appended.
        val occurrences = out.optJSONArray("occurrences") ?: JSONArray().also { out.put("occurrences", it) }
        val canonicals = out.optJSONArray("canonicalQuestions")
            ?: JSONArray().also { out.put("canonicalQuestions", it) }
        // `i` restarts at 0 for each document, so `lineOrder` is the position among that
        // document's confirmed questions only.
        docs.forEach { (k, doc) ->
            confirmed(doc).forEachIndexed { i, q ->
                occurrences.put(occurrence(k, q, i))
                canonicals.put(canonical(q))
            }
        }
        return out
    }

    /** A document's `pageId` with its `lines`, or null when it has no page id. */
    fun lines(doc: JSONObject): Pair<String, List<JSONObject>>? {
        // Documents without a `pageId` yield null, whatever lines they hold.
        val pageId = J.str(doc, "pageId") ?: return null
        return pageId to J.objects(doc, "lines")
    }

    /**
     * Maps the confirmed practice questions of [doc] (those with a `practiceId`) to [AiAnswer]s.
     * `runs` resolves a run array found at the given path.
     */
    fun answers(
        doc: JSONObject,
        where: String,
        runs: (JSONArray?, String) -> List<Run>,
    ): List<AiAnswer> =
        J.objects(doc, "questions").mapIndexedNotNull { i, q ->
            val practiceId = (if (J.reviewStatus(q) == "confirmed") J.str(q, "practiceId") else null)
                ?: return@mapIndexedNotNull null
            // Only `cq` questions get parts; each part's runs come from a path such as
            // "where/questions/2/parts/0/answer".
            val parts = if (J.str(q, "kind") != "cq") emptyList()
            else J.objects(q, "parts").mapIndexed { pi, p ->
                AiAnswerPart(
                    label = J.str(p, "label") ?: "",
                    text = runs(J.arr(p, "answer"), "$where/questions/$i/parts/$pi/answer"),
                    final = runs(J.arr(p, "final"), "$where/questions/$i/parts/$pi/final"),
                )
            }
            // `i` counts all questions, not just confirmed ones, so the paths passed to `runs`
            // index the document's full `questions` array. The key is kept as `label` only for
            // `mcq`, and `check` defaults to "agreed".
            AiAnswer(
                answerId = "an-$practiceId",
                occurrenceId = practiceId,
                label = if (J.str(q, "kind") == "mcq") J.str(q, "key") else null,
                statements = emptyList(),
                text = runs(J.arr(q, "answer"), "$where/questions/$i/answer"),
                parts = parts,
                doubt = emptyList(),
                basedOn = J.refs(q, "basedOn"),
                check = J.str(q, "check") ?: "agreed",
            )
        }
}
