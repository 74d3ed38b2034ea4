package com.ixdevia.student.spike.bank

import com.ixdevia.student.spike.learn.course.Course

import org.json.JSONArray
import org.json.JSONObject

/**
 * The pure, JVM-testable logic behind the filter sheet's quick layer: chapter chips, question-kind
 * chips, the AI-practice source toggle, and the badge/page decoration of list JSON.
 */
object BankQuick {
    /** Origin marker of AI-practice questions in the `origin` extra. */
    const val AI_ORIGIN = "ai-practice"

    /** Kind facet values the quick chips address. */
    val KINDS = listOf("mcq", "cq")

    /**
     * Chapter chips for one paper: "সব" followed by every chapter that has content.
     * Empty when the paper is unknown or has no chapter with content.
     */
    fun chapters(course: Course, paperId: String): List<Chip> {
        val paper = course.papers.firstOrNull { it.paperId == paperId } ?: return emptyList()
        val chips = paper.chapters.filter { it.hasContent }.map { Chip(it.chapterId, it.title) }
        // "সব" is added only alongside a real chapter chip, so a paper with no content chapters
        // gets an empty rail, not a lone "সব".
        return if (chips.isEmpty()) emptyList() else listOf(Chip(null, "সব")) + chips
    }

    /** The quick kind chips: "সব" followed by one chip per kind. */
    fun kinds(): List<Chip> = listOf(Chip(null, "সব")) + KINDS.map { Chip(it, BankCopy.KIND_LABELS[it] ?: it) }

    /** Whether a chapter chip is lit (null = সব, i.e. no chapter filter). */
    fun chapterOn(f: BankFilters, id: String?): Boolean = if (id == null) f.topic.isEmpty() else f.topic == listOf(id)

    /** Filters narrowed to one chapter; null clears the chapter filter. */
    fun withChapter(f: BankFilters, id: String?): BankFilters = f.copy(topic = listOfNotNull(id))

    /** A specific kind chip lit — the "only one" state (null = সব). */
    fun kindOn(f: BankFilters, kind: String?): Boolean = if (kind == null) f.kind.isEmpty() else f.kind == listOf(kind)

    /**
     * Filters narrowed to one kind; parts are kept only for CQ and cleared otherwise.
     * null = clear to সব.
     */
    fun withKind(f: BankFilters, kind: String?): BankFilters = f.copy(
        kind = listOfNotNull(kind),
        part = if (kind == "cq") f.part else emptyList(),
    )

    /** Whether the source filter is set to AI practice. */
    fun aiOn(f: BankFilters): Boolean = f.extras["origin"]?.contains(AI_ORIGIN) == true

    /** Sets or clears the AI-practice source filter in the extras. */
    fun withSource(f: BankFilters, ai: Boolean): BankFilters = f.copy(
        extras = if (ai) f.extras + ("origin" to "[\"$AI_ORIGIN\"]") else f.extras - "origin",
    )

    /** The non-empty `originId`s listed under `originKinds` in the vocabulary JSON; empty on any parse error. */
    fun originIds(vocabJson: String): List<String> = runCatching {
        // This return leaves originIds itself, giving an empty list when the key is absent.
        val arr = JSONObject(vocabJson).optJSONArray("originKinds") ?: return emptyList()
        (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.optString("originId")?.takeIf { it.isNotEmpty() } }
    }.getOrDefault(emptyList())

    /** Number of active filters not represented by the quick chips (non-origin extras and search text included). */
    fun advancedCount(f: BankFilters, chapterIds: Set<String>, text: String?): Int {
        var n = 0
        if (f.hasIdentity) n++
        if (f.hasYears) n++
        if (f.kind.isNotEmpty() && !(f.kind.size == 1 && KINDS.contains(f.kind[0]))) n++
        if (f.topic.isNotEmpty() && !(f.topic.size == 1 && f.topic[0] in chapterIds)) n++
        if (f.part.isNotEmpty()) n++
        if (f.book.isNotEmpty()) n++
        n += f.extras.keys.count { it != "origin" }
        if (!text.isNullOrBlank()) n++
        return n
    }

    /**
     * Attaches a textbook page reference and its label to every item whose `freshKey` resolves to a page.
     * Returns the input unchanged when it can't be parsed.
     */
    fun withPages(listJson: String, pageOf: (String) -> String?): String = try {
        // With no items array there is nothing to decorate, so the input is returned as is.
        val obj = JSONObject(listJson); val arr = obj.optJSONArray("items") ?: return listJson
        for (i in 0 until arr.length()) {
            val it = arr.optJSONObject(i) ?: continue
            val ref = pageOf(it.optString("freshKey"))
            if (ref != null) it.put("pageRef", ref).put("pageLabel", "\u09ac\u0987\u09df\u09c7\u09b0 \u09aa\u09be\u09a4\u09be\u09df \u09af\u09be\u0993 \u203a")
        }
        obj.toString()
    } catch (_: Throwable) { listJson }

    /**
     * Adds a kind badge (before the existing badges) and a chapter badge (after them) to every item,
     * skipping any badge already present. Returns the input unchanged when it can't be parsed.
     */
    fun withTags(listJson: String, chapterOf: (String) -> String? = { null }): String = try {
        val obj = JSONObject(listJson); val arr = obj.optJSONArray("items") ?: return listJson
        for (i in 0 until arr.length()) {
            val it = arr.optJSONObject(i) ?: continue
            // Options are checked before parts, so an item carrying both is badged MCQ; an item
            // with neither gets no kind badge.
            val kind = when {
                (it.optJSONArray("options")?.length() ?: 0) > 0 -> BankCopy.KIND_LABELS["mcq"]
                (it.optJSONArray("parts")?.length() ?: 0) > 0 -> BankCopy.KIND_LABELS["cq"]
                else -> null
            }
            val chapter = chapterOf(it.optString("freshKey"))?.takeIf { it.isNotBlank() }

            val ex = it.optJSONArray("badges") ?: JSONArray()
            // Inside this lambda `it` is the index, not the item, so this copies the card's badges
            // as they were before merging.
            val had = List(ex.length()) { ex.opt(it) }
            val merged = ArrayList<Any>()
            // Duplicates are checked against the original badges only; kind goes first and chapter
            // last, so [A] becomes [MCQ, A, chapter].
            if (kind != null && kind !in had) merged.add(kind)
            merged.addAll(had) // keep the badges the card already has
            if (chapter != null && chapter !in had) merged.add(chapter)
            // An item that ends with no badges gets no `badges` key rather than an empty array.
            if (merged.isNotEmpty()) it.put("badges", JSONArray(merged))
        }
        obj.toString()
    } catch (_: Throwable) { listJson }

    /** One chip on the filter sheet's chip rail; a null id is the "সব" chip. */
    data class Chip(val id: String?, val label: String)
}
