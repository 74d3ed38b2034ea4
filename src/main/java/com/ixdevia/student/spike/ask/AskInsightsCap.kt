/*
 * Pairs a disclosure flag with a masked flag, and both presets set masked.
 */
package com.ixdevia.student.spike.ask

data class AskInsightsCap(val disclosure: Boolean, val masked: Boolean) {
    companion object {
        val NONE = AskInsightsCap(false, true)
        val DEFAULT = AskInsightsCap(true, true)
    }
}
