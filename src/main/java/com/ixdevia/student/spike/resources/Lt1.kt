/*
 * Turns a text key into a short key: an lt1: prefix followed by the first eight SHA-256 bytes in
 * lowercase hex.
 */
package com.ixdevia.student.spike.resources

import java.security.MessageDigest

object Lt1 {
    private const val HEX = "0123456789abcdef"
    /**
     * textKey 的摘要：lt1: 加 SHA-256 前 8 字节的十六进制。
     */
    fun of(textKey: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(textKey.toByteArray())
        val sb = StringBuilder("lt1:")
        // Each byte becomes two hex digits, high nibble first, so the result always has 20
        // characters.
        for (i in 0 until 8) { val b = d[i].toInt() and 0xFF; sb.append(HEX[b ushr 4]); sb.append(HEX[b and 0xF]) }
        return sb.toString()
    }
}
