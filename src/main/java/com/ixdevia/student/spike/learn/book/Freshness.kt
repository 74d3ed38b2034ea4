/*
 * Builds per-key lists of presentation events from a book history once, at construction: answers,
 * shown examples, shown answers, and long-enough scan page views, each list sorted by time and
 * then id. It then answers whether a key is fresh, meaning it has no earlier presentation or its
 * last one is at least windowDays study days back. Lookups go through pres, and presByCanonical
 * groups the same events under the question id. The window, the enabled event kinds and the scan
 * threshold come from the first paper's rules, with defaults when absent.
 */
package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.index.QKey

/**
 * **Freshness**——從歷史紀錄累出「可展示事件」，並回答 freshNow/freshAt/freshFrom。
 *
 *   可展示事件（種類由 rules.presentationKeys 決定）：
 *   - `answer`
 *   - `example-shown`
 *   - `answer-shown`
 *   - `page(scan)`（scan 檢視逗留 ≥ scanSeenMs 才算「看到」）
 * 視窗：rules.freshDays 個學習日（預設 14）。
 */
class Freshness(
    private val world: BookWorld,
    h: BookHistory,
    /** 學習日（升序）；freshNow 以 last.day 到 today 的學習日隔數裁決。 */
    val studyDays: List<String>,
) {
    /**
     * Filled only in init and sorted there, so lastOrNull always gives the latest presentation of
     * a key.
     */
    private val pres = HashMap<String, MutableList<BookPres>>()
    private val presByCanonical = HashMap<String, MutableList<BookPres>>()
    private val windowDays: Int
    private val keys: Set<String>

    init {
        val k = world.papers.firstOrNull()?.index?.rules
        windowDays = k?.freshDays ?: 14
        keys = world.papers.firstOrNull()?.index?.rules?.presentationKeys?.toSet()
            ?: setOf("answer", "example-shown", "answer-shown", "page(scan)")
        fun add(freshKey: String, p: BookPres) {
            pres.getOrPut(freshKey) { ArrayList() }.add(p)
            // The canonical key drops a leading "cq:" and anything from '#' on, so "cq:Q7#b" files
            // under "Q7".
            presByCanonical.getOrPut(freshKey.removePrefix("cq:").substringBefore('#')) { ArrayList() }.add(p)
        }
        if ("answer" in keys) h.answers.forEach { a -> add(a.freshKey, BookPres(a.a.id, a.a.at, a.a.day, "answer")) }
        if ("example-shown" in keys) h.examples.forEach { e ->
            world.resolve(e.q, e.occurrenceId)?.let { add(it.freshKey, BookPres(e.id, e.at, e.day, "example-shown")) }
        }
        if ("answer-shown" in keys) h.reveals.forEach { r ->
            world.resolve(r.q, r.occurrenceId)?.let { q ->
                revealKeys(q, r.parts).forEach { fk ->
                    add(fk, BookPres(r.id, r.at, r.day, "answer-shown", r.surface))
                }
            }
        }
        if ("page(scan)" in keys) {
            val byPage = HashMap<String, MutableList<EntryRef>>()
            // Inverts each entry's answer pages so that a page view can reach every entry answered
            // on that page.
            world.allEntries().forEach { ref -> ref.entry.answerPages.forEach { pg -> byPage.getOrPut(pg) { mutableListOf() }.add(ref) } }
            val scanMs = world.papers.firstOrNull()?.index?.rules?.scanSeenMs ?: 20000L
            // Only scan views with activeMs at least scanMs count; with the default 20000, a 19999
            // ms view adds nothing.
            h.pagesV2.forEach { pv ->
                if (pv.view == "scan" && pv.activeMs >= scanMs) byPage[pv.pageId].orEmpty().forEach { ref ->
                    // 只算此頁未被禁用、且題目答案框不在此頁的條目
                    if (!world.pageDisabled(ref.paper, pv.pageId) && !answerBoxedOn(ref, pv.pageId))
                        add(ref.entry.freshKey, BookPres(pv.id, pv.at, pv.day, "page(scan)"))
                }
            }
        }
        // Sorting by (at, id) is required because lastBefore stops at the first event not before
        // its query point.
        pres.values.forEach { v -> v.sortWith(compareBy({ it.at }, { it.id })) }
        presByCanonical.values.forEach { v -> v.sortWith(compareBy({ it.at }, { it.id })) }
    }

    /** reveal 記錄→要刷新的題目鍵：有 parts 就是它們；單部件題→自身；整題→該題所有部件鍵加自身。 */
    fun revealKeys(q: QKey, parts: List<String>?): List<String> = when {
        // Explicit parts become keys under the same canonical question, one per listed part.
        parts != null -> parts.map { QKey(q.canonicalQuestionId, it).freshKey }
        q.part != null -> listOf(q.freshKey)
        else -> ((world.keysOf(q.canonicalQuestionId) + q.freshKey)).toList()
    }

    /** 此頁上該條目的答案行是否存在且全部已有答案框。 */
    private fun answerBoxedOn(er: EntryRef, pageId: String): Boolean {
        // Gathers the entry's display occurrences plus its key occurrence, then their answer lines
        // on this page. The result is true only if there is at least one such line and every one
        // has boxes, so an empty list still lets the scan count.
        val occ = er.entry.displayOrder.mapNotNull { world.occurrence(it.occurrenceId) } +
            listOfNotNull(world.keyOccurrence(er.entry))
        return occ.flatMap { world.answerRefs(it, er.entry.q.part) }.filter { it.pageId == pageId }.distinct()
            .mapNotNull { world.line(it) }.let { it.isNotEmpty() && it.all { ln -> ln.boxes.isNotEmpty() } }
    }

    fun presentations(key: String): List<BookPres> = pres[key].orEmpty()
    /** 該題任一部件的展示紀錄。 */
    fun presentationsOfQuestion(canonicalQuestionId: String): List<BookPres> =
        presByCanonical[canonicalQuestionId].orEmpty()

    /**
     * 時點 (at,id) 之前最後一次未被略過的展示：
     *  - 只看嚴格早於 (at,id) 的事件
     *  - `last.kind == "answer-shown" && last.at >= attemptStart` 且 surface 屬於 [ATTEMPT_SURFACES] → 略過，倒回更早
     */
    private fun lastBefore(key: String, at: Long, id: String, attemptStart: Long): BookPres? {
        var last: BookPres? = null
        // An unknown key has no prior presentation, so the result is null.
        for (pre in pres[key] ?: return null) {
            val lessEq = pre.at < at || (pre.at == at && pre.id.compareTo(id) < 0)
            // The break is valid only because the list is sorted ascending.
            if (!lessEq) break
            // With the default attemptStart of Long.MAX_VALUE, this is never true.
            val cut = pre.kind == "answer-shown" && pre.at >= attemptStart && pre.surface in ATTEMPT_SURFACES
            if (cut) continue
            last = pre
        }
        return last
    }

    /** 兩學習日之間的學習日隔數（同日=0、隔一個學習日=1…）；空表 → 0。 */
    private fun studyDaysBetween(fromDay: String, toDay: String): Int {
        // Assumes studyDays is sorted. Counting starts after fromDay, or at its insertion point if
        // it is absent, and stops before toDay. For days [d1, d2, d3], going from d1 to d3 counts
        // only d2, giving 1.
        var i = studyDays.binarySearch(fromDay).let { if (it >= 0) it + 1 else -it - 1 }
        var d = 0
        while (i < studyDays.size && studyDays[i] < toDay) { d++; i++ }
        return d
    }

    /** fresh ≡ 無上次展示，或距上次展示已滿視窗學習日。 */
    private fun freshAfter(last: BookPres?, day: String): Boolean =
        last == null || studyDaysBetween(last.day, day) >= windowDays

    /** 時點 (at,id)、嘗試始於 attemptStart 時是否 fresh（見 [lastBefore]）。 */
    fun freshAt(key: String, at: Long, id: String, day: String, attemptStart: Long = Long.MAX_VALUE): Boolean =
        freshAfter(lastBefore(key, at, id, attemptStart), day)

    /** 今日是否 fresh；extra 中的鍵視為已展示。 */
    fun freshNow(key: String, today: String, extra: Collection<String> = emptySet()): Boolean =
        key !in extra && freshAfter(pres[key]?.lastOrNull(), today)

    /** 此鍵最早再度 fresh 的日期；無紀錄或已 fresh → 今日。 */
    fun freshFrom(key: String, today: String): String {
        val last = pres[key]?.lastOrNull() ?: return today
        // For example, a 14-day window with a gap of 10 leaves 4.
        val remaining = windowDays - studyDaysBetween(last.day, today)
        if (remaining <= 0) return today
        // When the last presentation is on today or later, the count starts the day after it, so a
        // future-dated presentation still pushes the date forward.
        val t = if (last.day >= today) StudyTime.plusDays(last.day, 1) else today
        return StudyTime.plusDays(t, remaining.toLong())
    }

    /** 最後一次展示的時戳；無 → Long.MIN_VALUE。 */
    fun lastPresentedAt(key: String): Long = pres[key]?.lastOrNull()?.at ?: Long.MIN_VALUE

    companion object {
        /** 這些 surface 上、嘗試開始後的 answer-shown 不算作上次展示。 */
        val ATTEMPT_SURFACES = setOf("session", "boss", "exam")
    }
}
