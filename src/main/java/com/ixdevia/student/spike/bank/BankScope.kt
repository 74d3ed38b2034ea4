package com.ixdevia.student.spike.bank

import com.ixdevia.student.spike.learn.bookdata.ExamPaper
import com.ixdevia.student.spike.learn.qbank.QueryResult

/**
 * Builds the scope lines for a bank result: the head line (book count, or the AI
 * notice when AI is on) followed by the held-coverage facts.
 */
object BankScope {
  /** How many scope lines the card itself shows. */
  const val MAX_ON_SCREEN = 2

  fun build(
    r: QueryResult,
    f: BankFilters,
    /** Catalog papers that the held paper ids are resolved against. */
    papers: List<ExamPaper>?,
    name: (type: String, id: String) -> String?,
  ): ScopeLine {
    val books = r.scope.books
    // Counts distinct books, not chapters: chapters from books A, A and B give 2.
    val bookCount = books.map { it.chapter.bookId }.distinct().size
    val head =
      if (BankQuick.aiOn(f)) {
        "AI-এর লেখা, বইয়ে ছাপা নেই"
      } else {
        BankCopy.scopeBooks(bookCount)
      }
    val held = mutableListOf<String>()
    var unv: String? = null
    // Held papers that match a catalog paper, paired with their coverage state.
    val rows = r.scope.papersHeld.mapNotNull { (id, state) ->
      papers?.firstOrNull { it.examPaperId == id }?.let { it to state }
    }
    // With an institution or exam chosen and matching papers held, list the years by
    // coverage; otherwise fall back to the institution's printed years.
    if (papers != null && (f.institution.isNotEmpty() || f.exam.isNotEmpty()) && rows.isNotEmpty()) {
      // Every matched year appears here whatever its state, so partial and absent years are
      // included.
      val years = rows.map { (p, _) -> p.startYear }.distinct().sorted()
      val partYears = rows.filter { (_, s) -> s == "partial" }.map { (p, _) -> p.startYear }.distinct().sorted()
      // Any state other than "partial" or "complete", including an unknown one, counts as absent.
      val absentYears = rows.filter { (_, s) -> s != "partial" && s != "complete" }.map { (p, _) -> p.startYear }.distinct().sorted()
      held += BankCopy.scopePapersHeld(years, partYears, absentYears)
    } else if (f.institution.isNotEmpty() && r.scope.heldYears.isNotEmpty()) {
      // An institution without a name shows its raw id.
      val instLabel = f.institution
        .map { id -> name("institution", id) ?: id }
        .joinToString(" ও ")
      held += BankCopy.scopeInstitutionPrinted(instLabel, r.scope.heldYears.distinct().sorted())
    }
    val missCount = r.scope.partsNotInstalled.size
    if (missCount > 0) held += BankCopy.scopePartsMissing(missCount)
    if (f.hasIdentity && !r.scope.calendar) held += "কোন সালের পরীক্ষা হয়েছে তার তালিকা এখনো নেই"
    if (r.scope.unparsedSources > 0) {
      unv = BankCopy.scopeUnverified(r.scope.unparsedSources)
    }
    // Added last, so it reaches the card only when no other held line exists.
    unv?.let { held += it }
    // The head always fills the first slot, so the card shows one held line at most.
    val visible = (listOf(head) + held).take(MAX_ON_SCREEN)
    // The missing-frequency note only appears in the full list, never on the card.
    val full = listOf(head) + held + (if (!r.frequency) listOf("প্রশ্নপত্রের হিসাব এখনো নেই") else emptyList())
    return ScopeLine(visible, full, unv)
  }
}
