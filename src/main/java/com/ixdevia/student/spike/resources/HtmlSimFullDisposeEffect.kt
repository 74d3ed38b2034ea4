package com.ixdevia.student.spike.resources

import androidx.compose.runtime.DisposableEffectResult

/** Runs when the fullscreen simulation leaves composition: the resource counts as opened
 *  only if it stayed open for at least 15 seconds. */
internal class HtmlSimFullDisposeEffect(
    private val opened: Long,
    private val res: Res,
) : DisposableEffectResult {

    override fun dispose() {
        // Elapsed wall-clock millis: closing after 14,999 ms leaves the resource unmarked, while
        // 15,000 ms or more marks it.
        if (System.currentTimeMillis() - opened >= 15_000L) {
            markOpened(res)
        }
    }
}
