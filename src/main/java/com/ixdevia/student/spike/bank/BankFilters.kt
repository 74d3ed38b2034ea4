package com.ixdevia.student.spike.bank

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The fixed, closed filter shape for the no-book question bank. Absent dimensions mean
 * "no filter".
 */
data class BankFilters(
    val institution: List<String> = emptyList(),
    val exam: List<String> = emptyList(),
    val unit: List<String> = emptyList(),
    val family: List<String> = emptyList(),
    val yearFrom: Int? = null,
    val yearTo: Int? = null,
    val lastYears: Int? = null,
    val kind: List<String> = emptyList(),
    val part: List<String> = emptyList(),
    val topic: List<String> = emptyList(),
    val book: List<String> = emptyList(),
    /** Non-canonical metadata dimensions, preserved verbatim as raw JSON values. */
    val extras: Map<String, String> = emptyMap(),
) {
    /**
     * Only yearFrom starts a range; a yearTo without yearFrom is never serialized and counts as no
     * years.
     */
    val hasYears: Boolean get() = yearFrom != null || lastYears != null

    /** True when any identity dimension (institution, exam, unit or family) is pinned. */
    val hasIdentity: Boolean get() = institution.isNotEmpty() || exam.isNotEmpty() || unit.isNotEmpty() || family.isNotEmpty()

    /** Number of secondary refine dimensions (part, topic, book) set. */
    val moreCount: Int get() = listOf(part, topic, book).count { it.isNotEmpty() }

    /** True when no dimension is set. */
    val isEmpty: Boolean get() = this == BankFilters()

    /**
     * The metadata dimensions this filter actually pins — the keys of the canonical serialized
     * object, so an extra dimension counts alongside the canonical ones.
     */
    fun dimensions(): Set<String> = JSONObject(toJson()).keys().asSequence().toSet()

    /**
     * Canonical serialization: empty dimensions are omitted, years written as
     * `{"from": <int>, "to": <int>}` (a missing `to` mirrors `from`), key order left to [BankJson.ordered].
     */
    fun toJson(): String {
        // JSONObject key order is not fixed, so the final order comes from BankJson.ordered.
        val o = JSONObject()
        fun putList(key: String, list: List<String>) {
            if (list.isNotEmpty()) o.put(key, JSONArray(list))
        }
        putList(INSTITUTION, institution)
        putList(EXAM, exam)
        putList(UNIT, unit)
        putList(FAMILY, family)
        yearFrom?.let {
            // For example, yearFrom 2019 with no yearTo writes {"from":2019,"to":2019}.
            o.put(YEARS, JSONObject().put("from", it).put("to", yearTo ?: it))
        }
        lastYears?.let { o.put(LAST_YEARS, it) }
        putList(KIND, kind)
        putList(PART, part)
        putList(TOPIC, topic)
        putList(BOOK, book)
        for ((key, raw) in extras) {
            // Extras are written last, so an extras key equal to a canonical key would replace
            // that value; fromJson never produces such keys. A raw value that fails to parse is
            // dropped silently.
            runCatching { o.put(key, JSONTokener(raw).nextValue()) }
        }
        return BankJson.ordered(o)
    }

    /**
     * Overlay another filter's non-empty dimensions onto this one. A new institution also
     * takes the other's unit; a year range and a last-years window replace each other.
     */
    fun merge(other: BankFilters): BankFilters {
        var merged = this
        if (other.institution.isNotEmpty()) merged = merged.copy(institution = other.institution, unit = other.unit)
        if (other.exam.isNotEmpty()) merged = merged.copy(exam = other.exam)
        if (other.unit.isNotEmpty()) merged = merged.copy(unit = other.unit)
        if (other.family.isNotEmpty()) merged = merged.copy(family = other.family)
        other.yearFrom?.let { merged = merged.copy(yearFrom = it, yearTo = other.yearTo, lastYears = null) }
        // Applied after the year range, so when the other filter sets both, the last-years window
        // wins and the range is cleared.
        other.lastYears?.let { merged = merged.copy(yearFrom = null, yearTo = null, lastYears = it) }
        if (other.kind.isNotEmpty()) merged = merged.copy(kind = other.kind)
        if (other.part.isNotEmpty()) merged = merged.copy(part = other.part)
        if (other.topic.isNotEmpty()) merged = merged.copy(topic = other.topic)
        if (other.book.isNotEmpty()) merged = merged.copy(book = other.book)
        // Extras merge key by key, and the other's values win on a clash.
        if (other.extras.isNotEmpty()) merged = merged.copy(extras = merged.extras + other.extras)
        return merged
    }

    /**
     * Drop every dimension not in [supported]: a dropped dimension stays 'no filter'.
     */
    fun sanitize(supported: Set<String>): BankFilters =
        copy(
            institution = institution.takeIf { INSTITUTION in supported }.orEmpty(),
            exam = exam.takeIf { EXAM in supported }.orEmpty(),
            unit = unit.takeIf { UNIT in supported }.orEmpty(),
            family = family.takeIf { FAMILY in supported }.orEmpty(),
            yearFrom = yearFrom.takeIf { YEARS in supported },
            yearTo = yearTo.takeIf { YEARS in supported },
            lastYears = lastYears.takeIf { LAST_YEARS in supported },
            kind = kind.takeIf { KIND in supported }.orEmpty(),
            part = part.takeIf { PART in supported }.orEmpty(),
            topic = topic.takeIf { TOPIC in supported }.orEmpty(),
            book = book.takeIf { BOOK in supported }.orEmpty(),
            extras = extras.filterKeys { it in supported },
        )

    /** Clear every identity dimension. */
    fun withoutExam(): BankFilters = copy(institution = emptyList(), exam = emptyList(), unit = emptyList(), family = emptyList())

    /** Clear the year range and the last-years window. */
    fun withoutYears(): BankFilters = copy(yearFrom = null, yearTo = null, lastYears = null)

    /** Clear the secondary refine dimensions (part, topic, book). */
    fun withoutMore(): BankFilters = copy(part = emptyList(), topic = emptyList(), book = emptyList())

    /** Drop one preserved external dimension without losing the canonical chips. */
    fun withoutExtra(key: String): BankFilters = copy(extras = extras - key)

    /**
     * These strings are the JSON keys, and sanitize checks them against the supported set.
     */
    companion object {
        const val INSTITUTION = "institution"
        const val EXAM = "exam"
        const val UNIT = "unit"
        const val FAMILY = "family"
        const val YEARS = "years"
        const val LAST_YEARS = "lastYears"
        const val KIND = "kind"
        const val PART = "part"
        const val TOPIC = "topic"
        const val BOOK = "book"

        /** Key of the origin filter; not a canonical key, so it is carried in [extras]. */
        const val ORIGIN = "origin"

        /** The canonical keys — anything else survives in [extras]. */
        private val KNOWN = setOf(INSTITUTION, EXAM, UNIT, FAMILY, YEARS, LAST_YEARS, KIND, PART, TOPIC, BOOK)

        /**
         * Total parser: unknown keys survive in [BankFilters.extras] verbatim, malformed JSON
         * degrades to the all-empty filter (never throws). `years` accepts `{from,to}` (a missing
         * `to` mirrors `from`; no `from` means no range) and a bare integer (single year).
         */
        fun fromJson(json: String?): BankFilters {
            if (json == null) return BankFilters()
            // Malformed JSON yields the all-empty filter instead of throwing.
            val o = runCatching { JSONObject(json) }.getOrNull() ?: return BankFilters()

            var yearFrom: Int? = null
            var yearTo: Int? = null
            // Any other type under years, such as a string or an array, leaves both years null.
            when (val y = o.opt(YEARS)) {
                is JSONObject -> {
                    yearFrom = y.opt("from").int()
                    val to = y.opt("to").int()
                    // A "to" without "from" yields no range; for example, {"to":2020} leaves both
                    // years null.
                    yearTo = if (yearFrom == null) null else to ?: yearFrom
                }
                is Number -> yearFrom = y.int()?.also { yearTo = it }
            }

            val extras = mutableMapOf<String, String>()
            // Sorted, so the extras map gets the same iteration order whatever key order
            // JSONObject returns.
            for (key in o.keys().asSequence().sorted()) {
                // Only non-canonical keys go to extras, as JSON text that toJson parses back with
                // JSONTokener.
                if (key !in KNOWN) extras[key] = BankJson.value(o.opt(key))
            }

            return BankFilters(
                institution = o.strings(INSTITUTION),
                exam = o.strings(EXAM),
                unit = o.strings(UNIT),
                family = o.strings(FAMILY),
                yearFrom = yearFrom,
                yearTo = yearTo,
                lastYears = o.opt(LAST_YEARS).int(),
                kind = o.strings(KIND),
                part = o.strings(PART),
                topic = o.strings(TOPIC),
                book = o.strings(BOOK),
                extras = extras,
            )
        }

        /** Forgiving `[x,y]` reader — a bare string reads as a one-element array. */
        private fun JSONObject.strings(key: String): List<String> = when (val v = opt(key)) {
            is JSONArray -> List(v.length()) { i -> v.opt(i) }
                .mapNotNull { it as? String }
                .filter { it.isNotEmpty() }
                .distinct()
            is String -> v.takeIf { it.isNotEmpty() }?.let { listOf(it) } ?: emptyList()
            else -> emptyList()
        }

        // Long and Double convert only when exact. For example, 2020.0 gives 2020, while 2020.5
        // gives null and 1e12 gives null. Other Number types truncate, and strings such as "2020"
        // give null.
        private fun Any?.int(): Int? = when (this) {
            is Int -> this
            is Long -> toInt().takeIf { it.toLong() == this }
            is Double -> toInt().takeIf { it.toDouble() == this }
            is Number -> toInt()
            else -> null
        }
    }
}
