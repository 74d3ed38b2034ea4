package com.ixdevia.student.spike.learn.qbank

/**
 * Coverage of the installed corpus as the Query screen shows it: which books and sections are held, whether the
 * calendar covers them, and what is missing.
 */
data class QueryScope(
    /** Every installed book with its sections. */
    val books: List<ScopeBook>,
    /** The section names a loaded paper provides. */
    val papersHeld: List<Pair<String, String?>>,
    /** Whether the held set is also covered by the calendar. */
    val calendar: Boolean,
    /** The sittings that are not held, each with the reason shown to the student. */
    val missing: List<MissingSitting>,
    /** Selected parts this install has no section for. */
    val partsNotInstalled: List<String>,
    /** Whole-book source disclosures. */
    val unparsedSources: Int, val unreviewed: Int, val excludedByRights: Int,
    /** The years of the held sittings. */
    val heldYears: List<Int> = emptyList())
