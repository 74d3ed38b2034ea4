/*
 * Builds a resource card's face from its view, progress, lock, device and download state. Progress
 * passes through ResProgressRules.current first, and a null result counts as NEW.
 */
package com.ixdevia.student.spike.resources

/**
 * Builds the [ResFace] for one resource card.
 */
object ResourceFaces {
    fun of(
        v: ResView,
        p: ResProgress?,
        locked: Boolean,
        onPhone: Boolean,
        dl: DlState?,
        net: Net,
    ): ResFace {
        val res = v.res
        val effective = ResProgressRules.current(res, p)
        val state = effective?.st ?: ResState.NEW
        // Lock wins over any progress state, so a locked resource that is done still shows "lock".
        val ribbon = when {
            locked -> "lock"
            state == ResState.DONE -> "done"
            state == ResState.PARTIAL -> "partial"
            else -> "new"
        }
        // Only partial videos with a positive duration get a percent, which also avoids dividing
        // by zero. For example, pos 30 of dur 120 gives 25; the result is clamped to 1..99 so it
        // never reads 0 or 100.
        val pct = if (state == ResState.PARTIAL && res.payload is ResPayload.Video && effective != null && effective.dur > 0)
            (effective.pos * 100 / effective.dur).coerceIn(1, 99) else null
        return ResFace(
            res.id,
            res.title,
            ResourceText.meta(res, state, effective, locked, onPhone, dl, net),
            ResourceText.icon(res, locked),
            ribbon,
            pct,
            ResourceText.aria(res, state == ResState.DONE, locked),
            res.level == "exam",
        )
    }
}
