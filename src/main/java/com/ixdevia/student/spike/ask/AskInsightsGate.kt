package com.ixdevia.student.spike.ask

import android.content.Context
import android.content.SharedPreferences

/** Whether insights-1 is on. The last seen state and its disclosure are
 *  persisted in the "ask" preferences so they survive restarts. */
object AskInsightsGate {
    @Volatile private var seen = false
    @Volatile private var seenDisclosure = true
    @Volatile private var prefs: SharedPreferences? = null

    fun attach(context: Context) {
        // Only the first successful attach takes effect; if the preferences cannot be opened, the
        // defaults stay and nothing is persisted.
        if (prefs != null) return
        val p = runCatching { context.applicationContext.getSharedPreferences("ask", Context.MODE_PRIVATE) }.getOrNull() ?: return
        prefs = p
        seen = runCatching { p.getBoolean("insights.seen", false) }.getOrDefault(false)
        seenDisclosure = runCatching { p.getBoolean("insights.disclosure", true) }.getOrDefault(true)
    }

    fun remember(on: Boolean, disclosure: Boolean = AskCapability.insights.disclosure) {
        // Disclosure only counts while on, so switching off keeps the last disclosure, and
        // unchanged calls skip the write.
        val changed = on != seen || (on && disclosure != seenDisclosure)
        seen = on
        if (on) seenDisclosure = disclosure
        if (changed) runCatching {
            prefs?.edit()?.putBoolean("insights.seen", seen)?.putBoolean("insights.disclosure", seenDisclosure)?.apply()
        }
        if (on) AskEvents.kick(0L)
    }

    fun on(features: Set<String> = AskCapability.features): Boolean = when {
        // An override wins over both the instrumented check and the server feature list.
        AskAiGraph.overridden -> AskAiGraph.insights1()
        AskAiGraph.isInstrumented() -> false
        else -> features.contains("insights-1") || seen
    }

    // Sending follows insights1() directly; an instrumented build never sends
    // unless overridden.
    fun sendable(): Boolean = when {
        AskAiGraph.overridden -> AskAiGraph.insights1()
        AskAiGraph.isInstrumented() -> false
        else -> AskAiGraph.insights1()
    }

    // Uses the cap's disclosure while the server reports insights-1, else the
    // persisted seen disclosure.
    fun disclosure(
        features: Set<String> = AskCapability.features,
        cap: AskInsightsCap = AskCapability.insights,
    ): Boolean = when {
        // Off always means no disclosure.
        !on(features) -> false
        AskAiGraph.overridden -> AskAiGraph.insightsCap().disclosure
        features.contains("insights-1") -> cap.disclosure
        else -> seenDisclosure
    }
}
