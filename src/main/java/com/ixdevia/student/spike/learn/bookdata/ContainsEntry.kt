package com.ixdevia.student.spike.learn.bookdata

import org.json.JSONObject

// A parsed `contains[]` entry; [json] holds the raw object.
class ContainsEntry(
    val index: Int,
    val json: JSONObject,
    val product: String,
    val version: String,
    val part: String,
    val path: String,
    val sha256: String?,
    val size: Long?,
    val scope: JSONObject?,
) {
    val productVersion: String get() = "$product@$version"

    private val segments: List<String> get() = path.split('/')

    // the chapter coordinates when this entry carries them; null for any other part.
    val chapter: ChapterKey?
        get() {
            if (part != "book-chapter") return null
            val bookId = J.str(scope, "bookId")
            val editionId = J.str(scope, "editionId")
            val bookChapterId = J.str(scope, "bookChapterId")
            // Scope wins only with all three ids; a partial scope falls back to the path.
            if (bookId != null && editionId != null && bookChapterId != null)
                return ChapterKey(bookId, editionId, bookChapterId)
            // Path book-chapter/b1/e2/c3/x.json gives (b1, e2, c3); four segments or fewer give
            // null.
            if (segments.size >= 5 && segments[0] == "book-chapter")
                return ChapterKey(segments[1], segments[2], segments[3])
            return null
        }

    // the book id this entry points at, from its scope or else from its path.
    val bookId: String?
        get() {
            J.str(scope, "bookId")?.let { return it }
            // Path paper-lines/b1.json gives b1.
            return when (part) {
                "book-chapter" -> chapter?.bookId
                "paper-lines", "concept-lines" -> segments.getOrNull(1)?.removeSuffix(".json")
                else -> null
            }
        }

    /**
     * split always returns at least one element, so last() never throws.
     */
    val fileName: String get() = segments.last()
}
