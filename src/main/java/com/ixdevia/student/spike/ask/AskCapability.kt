package com.ixdevia.student.spike.ask

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Observable state of the Ask backend and what it supports. */
object AskCapability {
    /**
     * Starts false. Writes through `enabled` show on `online`. StateFlow skips values equal to the
     * current one, so collectors see only changes.
     */
    private val enabledState = MutableStateFlow(false)
    val online: StateFlow<Boolean> = enabledState.asStateFlow()
    var enabled: Boolean
        get() = enabledState.value
        set(value) { enabledState.value = value }

    /** True when the server cannot be reached. */
    private val offlineState = MutableStateFlow(false)
    val offline: StateFlow<Boolean> = offlineState.asStateFlow()
    /**
     * This has its own flow, separate from `enabled`, so `offline` and `online` can both be true
     * at once.
     */
    var unreachable: Boolean
        get() = offlineState.value
        set(value) { offlineState.value = value }

    /** Feature keys the server may advertise. */
    const val THREAD_1 = "thread-1"
    const val SCENE_1 = "scene-1"
    const val INSIGHTS_1 = "insights-1"

    /**
     * Change it by assigning a new set. A read-modify-write through `features` is not atomic, so
     * one of two concurrent updates can be lost.
     */
    private val featureState = MutableStateFlow<Set<String>>(emptySet())
    val featuresFlow: StateFlow<Set<String>> = featureState.asStateFlow()
    var features: Set<String>
        get() = featureState.value
        set(value) { featureState.value = value }

    /** Scene capability; NONE until set. */
    private val scenesState = MutableStateFlow(AskScenesCap.NONE)
    val scenesFlow: StateFlow<AskScenesCap> = scenesState.asStateFlow()
    var scenes: AskScenesCap
        get() = scenesState.value
        set(value) { scenesState.value = value }

    /** Insights capability; NONE until set. */
    private val insightsState = MutableStateFlow(AskInsightsCap.NONE)
    val insightsFlow: StateFlow<AskInsightsCap> = insightsState.asStateFlow()
    var insights: AskInsightsCap
        get() = insightsState.value
        set(value) { insightsState.value = value }

    /** Server policy; NONE until set. */
    private val policyState = MutableStateFlow(AskPolicy.NONE)
    val policyFlow: StateFlow<AskPolicy> = policyState.asStateFlow()
    var policy: AskPolicy
        get() = policyState.value
        set(value) { policyState.value = value }

    /** Server resource caps; NONE until set. */
    private val resourcesState = MutableStateFlow(ResourcesCap.NONE)
    val resourcesFlow: StateFlow<ResourcesCap> = resourcesState.asStateFlow()
    var resources: ResourcesCap
        get() = resourcesState.value
        set(value) { resourcesState.value = value }
}
