/*
 * Builds option lists from a Vocab's JSON and splits institutions and exams into board and
 * non-board sets. It also decides which tab suits a filter set. Each call parses v.json again, and
 * malformed JSON becomes an empty object, so the lists come back empty.
 */
package com.ixdevia.student.spike.bank

import com.ixdevia.student.spike.learn.bookdata.Vocab
import org.json.JSONObject

object BankVocab {

    private const val BOARD_KIND = "board"
    private val BOARD_EXAM_KINDS = setOf("board-exam")

    /**
     * A missing array gives an empty list, and elements that are not objects are skipped. Entries
     * whose status is "retired" are dropped, and a missing status counts as active.
     */
    private fun JSONObject.objects(key: String): List<JSONObject> =
        optJSONArray(key)?.let { a ->
            buildList { for (i in 0 until a.length()) a.optJSONObject(i)?.let(::add) }
        }.orEmpty().filter { it.optString("status", "active") != "retired" }

    private fun root(v: Vocab): JSONObject = runCatching { JSONObject(v.json) }.getOrElse { JSONObject() }

    /**
     * Entries without an institutionId are skipped. The label falls back to the id when the Vocab
     * has no name for it.
     */
    fun institutions(v: Vocab, board: Boolean): List<BankOption> =
        root(v).objects("institutions").mapNotNull { o ->
            val id = o.optString("institutionId").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val isBoard = o.optString("kind") == BOARD_KIND
            if (isBoard != board) null else BankOption("institution", id, v.name("institution", id) ?: id)
        }

    fun exams(v: Vocab, board: Boolean): List<BankOption> =
        root(v).objects("exams").mapNotNull { o ->
            val id = o.optString("examId").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val isBoard = o.optString("kind") in BOARD_EXAM_KINDS
            if (isBoard != board) null else BankOption("exam", id, v.name("exam", id) ?: id)
        }

    /**
     * Units come straight from unitsOf and do not pass the retired-status filter.
     */
    fun units(v: Vocab, institutionId: String): List<BankOption> =
        v.unitsOf(institutionId).map { BankOption("unit", it, v.name("unit", it) ?: it) }

    /**
     * Only the first institution or exam counts, and an institution takes precedence. With neither
     * one set, the board tab is chosen.
     */
    fun boardTab(v: Vocab, f: BankFilters): Boolean {
        val inst = f.institution.firstOrNull()
        if (inst != null) return v.kindOf(inst) == BOARD_KIND
        val ex = f.exam.firstOrNull()
        if (ex != null) {
            // A retired exam is filtered out here, so its id yields false.
            return root(v).objects("exams")
                .any { it.optString("examId") == ex && it.optString("kind") in BOARD_EXAM_KINDS }
        }
        return true
    }
}
