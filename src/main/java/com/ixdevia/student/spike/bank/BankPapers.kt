package com.ixdevia.student.spike.bank

import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.store.Profile

import org.json.JSONObject

/**
 * Question-bank paper resolution. Picking order:
 * remembered pick → preset paper → class-chapter paper → first paper.
 */
object BankPapers {
    /**
     * @return the chosen LoadedPaper; `null` only when [papers] is empty.
     */
    fun pick(papers: List<LoadedPaper>, picked: String?, presetJson: String?, profile: Profile): LoadedPaper? {
        if (papers.isEmpty()) return null
        // A null pick or an id no longer among the papers falls through to the preset.
        papers.firstOrNull { it.paper.paperId == picked }?.let { return it }
        presetPaper(papers, presetJson)?.let { return it }
        profile.classChapterTopicId?.let { chapter ->
            papers.firstOrNull { it.paper.topicMap.node(chapter) != null }?.let { return it }
        }
        return papers.first()
    }

    /** The first paper matching the preset's topic ids, then its line ids,
     *  then its item ids; null when none matches or the preset is unreadable. */
    fun presetPaper(papers: List<LoadedPaper>, presetJson: String?): LoadedPaper? {
        val obj = presetJson?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        fun ids(k: String): List<String> {
            val a = obj.optJSONArray(k) ?: return emptyList()
            // Empty strings and non-string entries are dropped before matching.
            return (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }
        }
        // Every topic id is tried against all papers before any line id, and line ids before item
        // ids.
        return ids("topic").firstNotNullOfOrNull { topic ->
            papers.firstOrNull { it.paper.topicMap.node(topic) != null }
        } ?: ids("line").firstNotNullOfOrNull { raw ->
            val line = LineRef.parse(raw) ?: return@firstNotNullOfOrNull null
            papers.firstOrNull { it.paper.lines.line(line) != null }
        } ?: ids("item").firstNotNullOfOrNull { item ->
            papers.firstOrNull { it.paper.items.containsKey(item) }
        }
    }

    /** Display label: paper name, prefixed with the subject when the name
     *  doesn't already contain it. */
    fun label(lp: LoadedPaper): String {
        val tm = lp.paper.topicMap
        val paper = tm.paperName.trim()
        // With no paper name, the subject name is used, then the paper id. "Physics" with "Paper
        // 1" gives "Physics Paper 1".
        return if (paper.isEmpty()) tm.subjectName.trim().ifEmpty { lp.paper.paperId }
        else if (tm.subjectName.isNotBlank() && !paper.contains(tm.subjectName.trim()))
            "${tm.subjectName.trim()} $paper"
        else paper
    }
}
