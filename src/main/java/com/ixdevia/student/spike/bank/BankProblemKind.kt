/*
 * Kinds of problem reported for a bank query.
 */
package com.ixdevia.student.spike.bank

/** The kinds of [BankProblem]. */
enum class BankProblemKind {
    Empty,

    UnknownValue,

    NotHeld,

    SyllabusUnknown,

    Ambiguous,

    InvalidRange,

    Unsupported,
}
