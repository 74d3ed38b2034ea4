package com.ixdevia.student.spike.learn.expr

import java.math.BigDecimal
import java.math.BigInteger
import kotlin.math.abs
import kotlin.math.floor

/**
 * Deterministic number formatting: round-half-away-from-zero to a fixed precision, then print that
 * decimal string exactly with BigInteger digit math. Same input ⇒ byte-identical output.
 * Bengali digits and a U+2212 minus when [bengali].
 */
internal object NumberFormat {

    // 10^0..10^6 longs and BigIntegers, precomputed.
    private val POW10 = LongArray(7).also {
        var p = 1L
        for (i in it.indices) {
            it[i] = p
            p *= 10L
        }
    }
    /**
     * Indexed by d, which is always in 0..6.
     */
    private val BIG_POW10 = Array(7) { i -> BigInteger.TEN.pow(i) }

    /** Exact integer value of a finite double (every finite double is an exact dyadic rational). */
    private fun exact(k: Double): BigInteger =
        if (kotlin.math.abs(k) <= Double.MAX_VALUE) BigDecimal(k).toBigInteger() // BigDecimal(double) is exact
        else BigInteger.ZERO // non-finite guard

    /** round-half-away-from-zero to `n` decimals (negative `n` rounds to tens, hundreds, ...). */
    fun round(x: Double, n: Int): Double {
        var p = 1.0
        for (i in 0 until kotlin.math.abs(n)) p *= 10.0
        if (n < 0) p = 1.0 / p
        // Flooring the magnitude and reapplying the sign makes halves go away from zero: -2.5 at
        // n=0 gives -3, not -2.
        val s = Math.signum(x)
        // A 1e-9 epsilon absorbs small binary drift before flooring.
        return s * floor(abs(x) * p + 0.5 + 1e-9) / p
    }

    /** Smallest n∈0..6 at which `round(step, n)` is literally `step`, or null if there is none. */
    fun decimalsOf(step: Double): Int? {
        // Exact double equality, so 0.25 returns 2 while 1.0/3 returns null.
        for (n in 0..6) if (round(step, n) == step) return n
        return null
    }

    /** Format [v] to [decimals] places (clamped 0..6), with an ASCII `-` or ONE `U+2212` sign and
     * optional Bengali digits. When [decimals] is null the smallest exact precision is used; if none
     * exists, 6 places are printed with trailing zeros trimmed and the point dropped when no fraction
     * remains. */
    fun fmt(v: Double, decimals: Int?, bengali: Boolean): String {
        val i = if (decimals != null) decimals.coerceIn(0, 6) else decimalsOf(v)
        val trim: Boolean
        val d: Int
        if (i == null) { trim = true; d = 6 } else { trim = false; d = i }
        val rounded = round(v, d)
        // Scale the rounded value to whole 10^-d units, e.g. 3.14159 at d=2 gives 314, split below
        // into 3 and 14.
        val pr = exact(floor(kotlin.math.abs(rounded) * POW10[d] + 0.5))
        val qr = pr.divideAndRemainder(BIG_POW10[d])
        val q = qr[0]
        val r = qr[1]
        // The remainder has no leading zeros, so 5 at d=2 must pad to "05".
        var frac = if (d > 0) r.toString().padStart(d, '0') else ""
        if (trim) frac = frac.trimEnd('0')
        val out = StringBuilder()
        if (pr.signum() != 0 && rounded < 0) out.append(if (bengali) MINUS else '-') // |rounded|==0 ⇒ no sign
        out.append(q)
        if (frac.isNotEmpty()) out.append('.').append(frac)
        val s = out.toString()
        return if (bengali) s.digits() else s
    }

    private const val BENGALI_ZERO = '০' // ০
    /**
     * Shift each ASCII digit by the offset to the Bengali zero; the sign and point pass through
     * unchanged.
     */
    private fun String.digits(): String = StringBuilder(length).also { sb ->
        for (c in this) sb.append(if (c in '0'..'9') c + (BENGALI_ZERO - '0') else c)
    }.toString()

    const val MINUS = '−' // '−'
}
