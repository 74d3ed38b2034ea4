package com.ixdevia.student.spike.learn.engine

/** Advice on leaving blanks vs. guessing for an item type. */
sealed interface NegativeAdvice {
    /** No wrong-tap penalty applies. */
    data object NoPenalty : NegativeAdvice

    /** Too few graded questions of this type to advise; [missing] more are needed. */
    data class NeedMore(val missing: Int) : NegativeAdvice

    /** Guessing is worth it. */
    data class Worth(val p: Double, val breakEven: Double, val ev: Double, val n: Int, val c: Int) : NegativeAdvice

    /** The evidence does not settle it either way. */
    data class Unclear(val p: Double, val breakEven: Double) : NegativeAdvice

    /** Guessing is not worth it. */
    data class NotWorth(val p: Double, val breakEven: Double, val ev: Double, val n: Int, val c: Int) : NegativeAdvice
}
