package com.ixdevia.student.spike.ask

/** Parsed capabilities: whether Ask is enabled, plus its policy and feature blocks. */
data class Capabilities(
    val mode: String,
    val ask: Boolean,
    /** Limits from ask.policy. */
    val policy: AskPolicy = AskPolicy.NONE,
    /** Feature ids listed under ask.features (e.g. "insights-1"). */
    val features: Set<String> = emptySet(),
    /** ask.insights sub-block; parsed only when "insights-1" is listed. */
    val insights: AskInsightsCap = AskInsightsCap.NONE,
    /** Top-level resources block. */
    val resources: ResourcesCap = ResourcesCap.NONE,
    /** ask.scenes sub-block; parsed only when "scene-1" is listed. */
    val scenes: AskScenesCap = AskScenesCap.NONE,
)
