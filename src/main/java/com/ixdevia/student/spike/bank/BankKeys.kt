/*
 * Parses a "cq:"-prefixed key into a QKey, splitting the rest at the first '#'.
 */
package com.ixdevia.student.spike.bank

import com.ixdevia.student.spike.learn.index.QKey

object BankKeys {
    fun parse(freshKey: String): QKey? {
        if (!freshKey.startsWith("cq:")) return null
        val s = freshKey.removePrefix("cq:")
        val i = s.indexOf('#')
        val cq = if (i < 0) s else s.substring(0, i)
        // "cq:a#" gives QKey("a", null), and "cq:#b" yields null below.
        val ci = if (i < 0) null else s.substring(i + 1).ifEmpty { null }
        return if (cq.isEmpty()) null else QKey(cq, ci)
    }
}
