package com.ixdevia.student.spike.ask

data class ChapterInsights(
    val bookChapterId: String,
    val bookId: String?,
    val releaseId: String?,
    val days: Int,
    val masked: Boolean,
    val level2From: Int,
    val pages: Map<String, Map<String, InsightLine>>,
    val faqs: Map<String, InsightFaq>,
) {
    // 페이지별 alt[] 역인덱스: 대체 키 → 원래 줄 키. 주어진 줄 키가 없을 때 이것으로 줄을 찾는다.
    private val altIndex: Map<String, Map<String, String>> by lazy {
        pages.mapValues { (_, byKey) ->
            byKey.flatMap { (k, line) -> line.alt.map { it to k } }.toMap()
        }
    }

    fun line(pageId: String, lineKey: String): InsightLine? {
        val byKey = pages[pageId] ?: return null
        // A real line key wins over another line's alt key with the same text.
        byKey[lineKey]?.let { return it }
        return altIndex[pageId]?.get(lineKey)?.let { byKey[it] }
    }

    /** 페이지·줄의 강조 레벨(1~2로 제한). 반응(others > 0)이 있는 줄만 가진다. */
    fun heat(pageId: String, lineKeys: Collection<String>): Map<String, Int> {
        val byKey = pages[pageId] ?: return emptyMap()
        if (byKey.isEmpty()) return emptyMap()
        val out = HashMap<String, Int>()
        for (k in lineKeys) {
            val l = line(pageId, k) ?: continue
            // Keyed by the requested key even when found through alt; lvl 0 becomes 1 and lvl 5
            // becomes 2.
            if (l.others > 0) out[k] = l.lvl.coerceIn(1, 2)
        }
        return out
    }

    /** 어느 페이지에든 반응(others > 0)이 있는 줄이 하나라도 있는지. */
    val anyAsked: Boolean get() = pages.values.any { lines -> lines.values.any { it.others > 0 } }
}
