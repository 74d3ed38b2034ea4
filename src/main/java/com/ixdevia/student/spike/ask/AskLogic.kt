package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.text.bnCanon

/**
 * Pure helpers for cleaning, counting and expanding ask queries.
 */
object AskLogic {
    /** Max query length kept by [clean] and [enter]. */
    const val MAX_QUERY = 200

    /** Minimum word count for a query. */
    const val MIN_WORDS = 2

    private val WORD_GAP = Regex("\\s+")

    /**
     * Whitespace is collapsed before bnCanon runs. The final trim removes a space left where the
     * 200-character cut falls, e.g. "  a   b " becomes "a b".
     */
    fun clean(query: String): String =
        bnCanon(query
            .trim()
            .replace(Regex("\\s+"), " "))
            .take(MAX_QUERY)
            .trim()

    /** Number of non-blank words in [text]. */
    fun words(text: String): Int = text.trim().split(WORD_GAP).count { it.isNotBlank() }

    /**
     * Replaces any line breaks in [text] with a space and caps it at [MAX_QUERY]; the
     * flag reports whether line breaks were found.
     */
    fun enter(text: String): Pair<String, Boolean> {
        // Only CR and LF count as line breaks; tabs and other whitespace are left for clean.
        if ('\n' in text || '\r' in text) {
            // Each run of breaks becomes one space, e.g. "a\r\nb" becomes "a b".
            val cleaned = text.replace(Regex("[\\r\\n]+"), " ").take(MAX_QUERY)
            return cleaned to true
        }
        return text.take(MAX_QUERY) to false
    }

    /**
     * Query expansion: appends the Bangla term for each recognised Banglish word in the
     * query, without duplicates, capped at twice [MAX_QUERY].
     */
    fun expand(query: String): String {
        // Only runs of ASCII letters are looked up, lowercased, so "Vector2" matches through
        // "Vector". A term hit by several words is appended once, in order of first match.
        val hits =
            Regex("[A-Za-z]+")
                .findAll(query)
                .mapNotNull { BANGLISH[it.value.lowercase()] }
                .distinct()
                .toList()
        // With no hits the query is returned as given and is not capped; otherwise the result is
        // cut at 400 characters.
        return if (hits.isEmpty()) query else (query + " " + hits.joinToString(" ")).take(MAX_QUERY * 2)
    }

    private fun addBanglish(
        map: MutableMap<String, String>,
        bn: String,
        vararg roman: String,
    ) {
        // If a romanisation is registered twice, the later Bangla term wins.
        for (r in roman) map[r] = bn
    }

    /**
     * Small Banglish dictionary: common romanisations mapped to their Bangla terms. Only
     * keys made of `a`–`z` are kept.
     */
    val BANGLISH: Map<String, String> =
        buildMap {
            // Keys with characters outside a–z are filtered out, because expand only looks up
            // lowercase ASCII letter runs and could never hit them.
            addBanglish(this, "সরণ", "sorun", "soron", "shoron", "sharan", "saran")
            addBanglish(this, "দূরত্ব", "durotto", "duratto", "durutto", "duruttho", "durotwo", "durtto")
            addBanglish(this, "ভেক্টর", "vektor", "bektor", "vector", "vectors")
            addBanglish(this, "স্কেলার", "skelar", "scalar", "skeler", "scaler")
            addBanglish(this, "একক", "ekok", "akok", "ekak")
            addBanglish(this, "বেগ", "beg", "veg")
            addBanglish(this, "দ্রুতি", "druti", "drooti", "drutee")
            addBanglish(this, "ত্বরণ", "toron", "tworon", "twaran", "toran", "tvaran")
            addBanglish(this, "বল", "bol", "bal")
            addBanglish(this, "ভর", "bhor", "vor", "bhar")
            addBanglish(this, "রাশি", "rashi", "rasi", "raashi")
            addBanglish(this, "লব্ধি", "lobdhi", "lobdi", "labdhi")
            addBanglish(this, "তল", "tol", "tal")
            addBanglish(this, "উপাংশ", "upangsho", "upangso", "upansho", "upangsha")
            addBanglish(this, "গুণফল", "gunfol", "gunphol", "gunfal")
            addBanglish(this, "কী", "ki", "kii", "kee")
            addBanglish(this, "কেন", "keno", "kano")
            addBanglish(this, "কীভাবে", "kivabe", "kibhabe", "kivhabe")
            addBanglish(this, "পার্থক্য", "parthokko", "parthakya", "partokko", "parthokyo", "parthoky")
            addBanglish(this, "সূত্র", "sutro", "sutra", "shutro")
        }.filterKeys { k -> k.all { it in 'a'..'z' } }
}
