/*
 * Turns a policy JSON object into an AskPolicy and fails closed. Any bad revision, books object,
 * book id, level or label makes parse return AskPolicy.NONE rather than a partial policy. Labels
 * are normalized through label(), and the result keeps the default Off fallback.
 */
package com.ixdevia.student.spike.ask

import org.json.JSONObject

object AskPolicyJson {
    const val MAX_BOOKS = 2000
    const val MAX_LABEL = 32
    private val BOOK_ID = Regex("^[A-Za-z0-9._-]{1,80}$")
    private val SPACES = Regex("\\s+")

    /** 解析策略 JSON；任何欄位不合法即回 NONE。 */
    fun parse(v: Any?): AskPolicy {
        val root = v as? JSONObject ?: return AskPolicy.NONE
        // The revision must be a whole number from 0 to Int.MAX_VALUE. So 3.0 gives 3, while 3.5,
        // -1 or 2147483648 reject the whole policy.
        val revision = (root.opt("revision") as? Number)
            ?.takeIf { it.toDouble() == Math.floor(it.toDouble()) && it.toLong() in 0L until 2147483648L }
            ?.toInt() ?: return AskPolicy.NONE
        val booksObj = root.opt("books") as? JSONObject ?: return AskPolicy.NONE
        // The size is checked before iterating, so at most MAX_BOOKS entries are ever parsed.
        if (booksObj.length() > MAX_BOOKS) return AskPolicy.NONE
        val books = LinkedHashMap<String, BookAi>()
        val keys = booksObj.keys()
        while (keys.hasNext()) {
            val id = keys.next()
            if (!BOOK_ID.matches(id)) return AskPolicy.NONE
            val item = booksObj.opt(id) as? JSONObject ?: return AskPolicy.NONE
            val level = AskLevel.of(item.opt("level") as? String) ?: return AskPolicy.NONE
            val raw = item.opt("label")
            // A missing or JSON-null label means no label, and a non-string rejects the policy.
            val label = if (raw == null || raw == JSONObject.NULL) null
            else if (raw is String) label(raw)
            else return AskPolicy.NONE
            books[id] = BookAi(level, label)
        }
        return AskPolicy(revision, books)
    }


    /** label 正規化：控制字元換成空白、壓縮連續空白、限長到 MAX_LABEL、修剪。空 label = null (看作沒有老師客製)。*/

    fun label(raw: String): String? {
        // For example, "a\tb   c" becomes "a b c". The final trim drops any space left at the
        // take(MAX_LABEL) cut.
        val flat = raw.map { if (Character.isISOControl(it)) ' ' else it }.joinToString("").trim()
        return SPACES.replace(flat, " ").take(MAX_LABEL).trim().ifEmpty { null }
    }
}
