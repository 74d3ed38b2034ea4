package com.ixdevia.student.spike.ask

/**
 * 老師端發佈的策略：每本書的 AI 等級與標籤。
 * - revision = 策略版本號。
 * - 未列在 books 的書（或 bookId 為 null）使用 fallback，預設 Off。
 */
data class AskPolicy(val revision: Int, val books: Map<String, BookAi>, val fallback: AskLevel = AskLevel.Off) {
    /**
     * A listed book's level wins over fallback; unknown or null ids get fallback.
     */
    fun level(bookId: String?): AskLevel = bookId?.let { books[it]?.level } ?: fallback
    /**
     * There is no fallback for label: it is null for unknown ids.
     */
    fun label(bookId: String?): String? = bookId?.let { books[it]?.label }

    companion object {
        val NONE = AskPolicy(0, emptyMap())   // 封閉：所有書一律 Off
        val OPEN = AskPolicy(0, emptyMap(), fallback = AskLevel.Cross)   // 開放：所有書一律 Cross
    }
}
