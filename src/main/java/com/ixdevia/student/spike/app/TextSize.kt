/*
 * Three text sizes, each with a key for storage and a scale factor.
 */
package com.ixdevia.student.spike.app

/** 字号三档。key 用于持久化，scale 为缩放倍率。 */
enum class TextSize(val key: String, val scale: Float) {
    Small("small", 0.8888889f),
    Medium("medium", 1.0f),
    Large("large", 1.1666666f),
    ;

    companion object {
        /**
         * Null or unknown keys fall back to Medium; for example, of("huge") gives Medium.
         */
        fun of(key: String?): TextSize = entries.firstOrNull { it.key == key } ?: Medium
    }
}
