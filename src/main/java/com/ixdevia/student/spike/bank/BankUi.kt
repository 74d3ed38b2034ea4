/*
 * Holds the bank screen's state and writes it to a JSON string, so the Compose Saver can store it
 * as a plain String and restore it later. Filters stay as their own JSON string and are parsed
 * into BankFilters whenever filters or query is read. Restoring accepts missing keys, and any
 * parse failure falls back to a default state.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.runtime.saveable.Saver
import org.json.JSONArray
import org.json.JSONObject

data class BankUi(
    val started: Boolean = false,
    val filtersJson: String = "{}",
    val text: String? = null,
    val sort: String? = null,
    val goalApplied: Boolean = false,
    val fallback: Boolean = false,
    val revealed: List<String> = emptyList(),
    val pages: Int = 1,
    val focus: String? = null,
) {
    /**
     * This is parsed from filtersJson on every access, and the result is not kept.
     */
    val filters: BankFilters get() = BankFilters.fromJson(filtersJson)
    val query: BankQuery get() = BankQuery(filters, text, sort)

    /**
     * A mock is allowed only after a goal is applied and while no free-text search is set.
     */
    val mockAllowed: Boolean get() = goalApplied && text == null

    /**
     * Changing the filters clears fallback and focus and resets paging to 1. Started, sort,
     * goalApplied and revealed carry over. Passing text as null clears the search text.
     */
    fun with(f: BankFilters, text: String? = this.text): BankUi = copy(
        filtersJson = f.toJson(),
        text = text,
        fallback = false,
        pages = 1,
        focus = null,
    )

    /**
     * Absent values are written as JSON null, so optText reads them back as null. Filters are
     * stored as a nested string, not as an object.
     */
    fun toJson(): String = JSONObject()
        .put("started", started)
        .put("filters", filtersJson)
        .put("text", text ?: JSONObject.NULL)
        .put("sort", sort ?: JSONObject.NULL)
        .put("goalApplied", goalApplied)
        .put("fallback", fallback)
        .put("revealed", JSONArray(revealed))
        .put("pages", pages)
        .put("focus", focus ?: JSONObject.NULL)
        .toString()

    companion object {
        val Saver: Saver<BankUi, String> = Saver(
            save = { it.toJson() },
            restore = { fromJson(it) },
        )

        fun fromJson(s: String): BankUi = runCatching {
            val o = JSONObject(s)
            // If any element is not a string, getString throws and the whole restore yields
            // BankUi().
            val revealed = o.optJSONArray("revealed")?.let { a -> List(a.length()) { a.getString(it) } }
                ?: emptyList()
            BankUi(
                started = o.optBoolean("started"),
                filtersJson = o.optString("filters", "{}"),
                text = o.optText("text"),
                sort = o.optText("sort"),
                goalApplied = o.optBoolean("goalApplied"),
                fallback = o.optBoolean("fallback"),
                revealed = revealed,
                pages = o.optInt("pages", 1).coerceAtLeast(1),
                focus = o.optText("focus"),
            )
        }.getOrDefault(BankUi())

        // Both a missing key and a JSON null give null. An empty string is also turned into null.
        private fun JSONObject.optText(key: String): String? =
            if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
    }
}
