/*
 * Wraps a page-and-line reference string. parse accepts only strings that match the pattern, while
 * the constructor and of take any input unchecked.
 */
package com.ixdevia.student.spike.learn.bookdata

/**
 * 行引用（canonical form `<pageId>#<lineKey>`）。
 *
 * [parse] 校验形式；构造函数原样接收已知合法的串。
 */
@JvmInline
value class LineRef(
    val value: String,
) {
    val pageId: String get() = value.substringBefore('#')

    val lineKey: String get() = value.substringAfter('#')

    override fun toString(): String = value

    companion object {
        /**
         * Both sides must be non-empty, only the key side allows '~', and '#' appears exactly
         * once.
         */
        private val PATTERN = Regex("^[A-Za-z0-9._-]+#[A-Za-z0-9._~-]+$")

        /** ref 串 → LineRef；非法 → null。 */
        fun parse(s: String): LineRef? = if (PATTERN.matches(s)) LineRef(s) else null

        fun of(
            pageId: String,
            lineKey: String,
        ): LineRef = LineRef("$pageId#$lineKey")
    }
}
