/*
 * Decides whether one source reference counts as a past-paper appearance, and gives a string key
 * for its sitting. The lazy countable flag requires an exam kind, parsed status, confirmation, an
 * occurrence that counts and a start year. It also requires basis entries that are printed or
 * expanded, with profile also accepted for examId and level.
 */
package com.ixdevia.student.spike.learn.qbank

import org.json.JSONObject

/** SourceRef. "exam" is the ONLY kind allowed to count as a past-paper appearance. */
internal class Src(
    val id: String?, val occ: Occ, val kind: String?,
    val institutionId: String?, val examId: String?, val unitId: String?, val shift: String?, val format: String?, val level: String?,
    val startYear: Int?, val endYear: Int?, val sortYear: Int?,
    val examPaperId: String?,
    val bookRef: JSONObject?, val questionRef: Any?,
    val status: String, val basis: JSONObject, val confirmed: Boolean,
) {
    fun basisHas(field: String) = QJson.v(basis, field) != null
    private fun basisVal(f: String) = QJson.v(basis, f)
    /**
     * True only when a present examId or level has basis "profile".
     */
    val hasProfileBasis: Boolean get() = (examId != null && basisVal("examId") == "profile") ||
        (level != null && basisVal("level") == "profile")

    /** counts as a past-paper appearance */
    val countable: Boolean by lazy { computeCountable() }
    /**
     * Checks run in order, and the first one that fails returns false.
     */
    private fun computeCountable(): Boolean {
        if (kind != "exam") return false
        if (status != "parsed") return false
        if (!confirmed) return false
        if (!occ.countsAsPastPaper) return false
        if (startYear == null) return false
        for (f in listOf("session", "year", "sortYear"))
            // Missing or falsy basis entries pass; a truthy one must be printed or expanded.
            if (QJson.truthy(basisVal(f)) && basisVal(f) !in PRINTED) return false
        // Prefers institutionId; if it is null or empty, the examId basis is checked instead, and
        // the next line rejects having neither.
        val idKey = if (!institutionId.isNullOrEmpty()) "institutionId" else "examId"
        if (institutionId.isNullOrEmpty() && examId.isNullOrEmpty()) return false
        if (QJson.truthy(basisVal(idKey)) && basisVal(idKey) !in PRINTED) return false
        if (examId != null && QJson.truthy(basisVal("examId")) && basisVal("examId") !in PROFILE_OK) return false
        if (level != null && QJson.truthy(basisVal("level")) && basisVal("level") !in PROFILE_OK) return false
        return true
    }
    /** JSON tuple of the sitting fields that identify this source. */
    val tuple: String by lazy {
        QJson.write(listOf(examId, institutionId, unitId, shift, startYear, endYear, format))
    }
    companion object {
        private val PRINTED = setOf("printed", "expanded")
        private val PROFILE_OK = setOf("printed", "expanded", "profile")
    }
}
