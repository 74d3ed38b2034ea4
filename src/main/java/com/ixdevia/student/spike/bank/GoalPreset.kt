package com.ixdevia.student.spike.bank

/** A goal preset: the institution, exam, unit and family facets applied together
 *  via one [BankFilters] copy, leaving every other filter untouched. */
data class GoalPreset(
    val label: String,
    val institution: List<String>,
    val exam: List<String>,
    val unit: List<String>,
    val family: List<String>,
) {
    /** True when the preset sets no facet. */
    val isEmpty: Boolean
        get() = institution.isEmpty() && exam.isEmpty() && unit.isEmpty() && family.isEmpty()

    /**
     * Replaces all four facets, so an empty preset list clears that facet.
     */
    fun applyTo(f: BankFilters): BankFilters = f.copy(
        institution = institution, exam = exam, unit = unit, family = family,
    )

    /**
     * Exact list equality: the same values in another order do not count as applied.
     */
    fun appliedIn(f: BankFilters): Boolean =
        f.institution == institution && f.exam == exam &&
            f.unit == unit && f.family == family
}
