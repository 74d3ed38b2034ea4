package com.ixdevia.student.spike.learn.engine

object Calibration {
    const val MIN_CARD = 20
    const val MIN_BUCKET_SHOWN = 5
    const val Z = 1.2815515655446004 // Wilson two-sided 80%

    /** Wilson 80% interval compared against the guessing break-even point. */
    fun advice(report: CalibrationReport, penalty: Double): NegativeAdvice {
        // With no penalty the report is never read.
        if (penalty <= 0) return NegativeAdvice.NoPenalty
        val n = report.guess4.n
        val c = report.guess4.correct
        // Below 20 guesses, returns the shortfall, e.g. n=12 gives NeedMore(8).
        if (n < MIN_CARD) return NegativeAdvice.NeedMore(MIN_CARD - n)
        // Guessing pays when p exceeds this; a penalty of 0.25 gives 0.25/1.25 = 0.2.
        val breakeven = penalty / (1 + penalty)
        val p = c.toDouble() / n
        val (lo, hi) = wilson(p, n)
        // EV per 4-option guess in correct-equivalent units: +1 if right,
        // -penalty if wrong. Break-even point b = penalty/(1+penalty).
        val evPerGuessCorrectUnits = p - (1 - p) * penalty
        // Worth or NotWorth only when the whole 80% interval lies on one side of break-even.
        return when {
            lo > breakeven -> NegativeAdvice.Worth(p, breakeven, evPerGuessCorrectUnits, n, c)
            hi < breakeven -> NegativeAdvice.NotWorth(p, breakeven, evPerGuessCorrectUnits, n, c)
            else -> NegativeAdvice.Unclear(p, breakeven)
        }
    }

    fun wilson(p: Double, n: Int): Pair<Double, Double> {
        val z = Z
        // A Double n keeps z*z/n and the other divisions out of integer arithmetic.
        val n = n.toDouble()
        val denom = 1 + z * z / n
        val centre = (p + z * z / (2 * n)) / denom
        val half = z * kotlin.math.sqrt((p * (1 - p) / n) + z * z / (4 * n * n)) / denom
        return (centre - half) to (centre + half)
    }

    /** A bucket shows its number from n>=5. */
    fun showBucket(b: Bucket): Boolean = b.n >= MIN_BUCKET_SHOWN
    /** The card appears once sure + guess answers reach MIN_CARD. */
    fun showCard(report: CalibrationReport): Boolean =
        (report.sure.n + report.guess.n) >= MIN_CARD

    /** The advice line for an advice value at the given penalty. */
    fun adviceText(advice: NegativeAdvice, penalty: Double): String =
        EngineCopy.advice(advice, penalty)
}
