/*
 * Turns a query result into the problem to show, or null when the results can be listed. The
 * branches are checked in order, so an error code always outranks a reason. Each problem built
 * here passes an empty candidate list except the ambiguous case, and sets the last flag to true.
 */
package com.ixdevia.student.spike.bank

import com.ixdevia.student.spike.learn.qbank.QueryResult

object BankStates {

    /**
     * Any error other than the two named codes falls to Unsupported, so a result with an
     * unrecognised error never reaches the reason checks.
     */
    fun problemOf(r: QueryResult): BankProblem? = when {
        r.error == "INVALID_RANGE" -> BankProblem(
            BankProblemKind.InvalidRange, "সালের শুরুটা শেষের আগে দাও", null, emptyList(), true,
        )

        r.error == "AMBIGUOUS_ALIAS" -> BankProblem(
            BankProblemKind.Ambiguous, "কোনটা বোঝাচ্ছ?", null, r.candidates, true,
        )

        r.error != null -> BankProblem(
            BankProblemKind.Unsupported, "এই ফিল্টারটা এই বইগুলোর তথ্যে নেই", null, emptyList(), true,
        )

        r.reason == "UNKNOWN_VALUE" -> BankProblem(
            BankProblemKind.UnknownValue, "এই মানটা এই বইগুলোর তথ্যে নেই", null, emptyList(), true,
        )

        r.reason == "NOT_HELD" -> BankProblem(
            BankProblemKind.NotHeld,
            "এই পরীক্ষার প্রশ্নপত্র আমাদের কাছে নেই",
            if (!r.scope.calendar && r.scope.heldYears.isNotEmpty()) BankCopy.notHeldList(r.scope.heldYears) else null,
            emptyList(),
            true,
        )

                r.reason == "SYLLABUS_UNKNOWN" -> BankProblem(
                    BankProblemKind.SyllabusUnknown, "এ বছরের সিলেবাসের তথ্য এখনো নেই", null, emptyList(), true,
                )

        // Results count as usable only when there is no reason, the total is nonzero and the items
        // are non-empty. For example, no reason with a total of 0 or with no items still ends in
        // Empty.
        r.reason == null && r.total != 0 && r.items.isNotEmpty() -> null

        else -> BankProblem(
            BankProblemKind.Empty, "এই ফিল্টারে কোনো প্রশ্ন পাওয়া যায়নি", null, emptyList(), true,
        )
    }
}
