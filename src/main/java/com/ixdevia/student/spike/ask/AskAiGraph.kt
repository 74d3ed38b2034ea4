/*
 * Decides whether online answers are available, supplies the client and runs one answer request
 * with a small reply cache. Every capability read prefers a test override when one is set, and
 * instrumented mode without an override turns both online and client off. answer stores each
 * successful reply in the cache under its request and policy revision, and turns failures into
 * Failed states, running the refusal hook for refusals.
 */
package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.delivery.StudentApi
import java.util.concurrent.CancellationException

/** Owns the online answer runtime: capability gates, the client and the reply cache. */
object AskAiGraph {
    private class Override(
        val client: AskAiClient?,
        val online: Boolean,
        val policy: AskPolicy,
        val features: Set<String>,
        val insights: AskInsightsCap,
        val scenes: AskScenesCap,
    )

    @Volatile
    private var testOverride: Override? = null

    @Volatile
    private var instrumented = false

    @Volatile
    private var onRefused: () -> Unit = { AskServer.check(0L) }

    fun markInstrumented() {
        instrumented = true
    }

    private const val CACHE_SIZE = 8

    /**
     * Access order is on, so a lookup counts as use; once a ninth key is added, the entry left
     * unread longest is dropped.
     */
    private val cache = object : LinkedHashMap<String, AskAiReply>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, AskAiReply>?): Boolean =
            size > CACHE_SIZE
    }

    fun online(capability: Boolean = AskCapability.enabled): Boolean {
        // An override wins even after markInstrumented.
        testOverride?.let { return it.online }
        return !instrumented && capability
    }

    fun policy(capability: AskPolicy = AskCapability.policy): AskPolicy =
        testOverride?.policy ?: capability

    fun features(capability: Set<String> = AskCapability.features): Set<String> =
        testOverride?.features ?: capability

    fun thread1(): Boolean = "thread-1" in features()
    fun insights1(): Boolean = "insights-1" in features()

    fun insightsCap(capability: AskInsightsCap = AskCapability.insights): AskInsightsCap =
        testOverride?.insights ?: capability

    fun scenes(capability: AskScenesCap = AskCapability.scenes): AskScenesCap {
        // The feature check runs before the override, so override scenes count only when the
        // override features include scene-1; the default override set lacks it and yields NONE.
        if ("scene-1" !in features()) return AskScenesCap.NONE
        return testOverride?.scenes ?: capability
    }
    fun isInstrumented(): Boolean = instrumented
    val overridden: Boolean get() = testOverride != null

    fun client(): AskAiClient? {
        testOverride?.let { return it.client }
        // Falls back to null when the API base URL is not allowed.
        if (instrumented) return null
        val baseUrl = StudentApi.baseUrl
        return if (StudentApi.isAllowedBaseUrl(baseUrl)) HttpAskAiClient(baseUrl) else null
    }

    /** One network call. Failures other than cancellation come back as values. */
    suspend fun answer(client: AskAiClient, g: AskAiGrounding): AskAiState =
        try {
            val (reply, logged) = client.askLogged(g.request)
            remember(g, reply)
            AskAiState.Shown(reply, logged)
        } catch (e: ApiException) {
            val failed = AskAiJson.failure(e)
            // A refusal triggers a server re-check.
            if (refusal(failed)) refused()
            failed
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a Failed state.
            throw e
        } catch (
            @Suppress("TooGenericExceptionCaught") e: Exception,
        ) {
            // Any other exception becomes a non-retryable Provider failure.
            AskAiState.Failed(AskAiFailure.Provider, retryable = false)
        }

    fun refusal(s: AskAiState.Failed): Boolean =
        s.kind == AskAiFailure.BookOff || s.kind == AskAiFailure.NothingAllowed

    private fun refused() {
        // runCatching keeps a throwing hook from turning a failed answer into an exception.
        if (instrumented && testOverride == null) return
        runCatching { onRefused() }
    }

    fun cached(g: AskAiGrounding): AskAiReply? =
        synchronized(cache) { cache[key(g)] }

    fun remember(
        g: AskAiGrounding,
        r: AskAiReply,
    ) {
        synchronized(cache) { cache[key(g)] = r }
    }

    fun key(g: AskAiGrounding): String =
        AskAiJson.body(g.request.copy(log = null)) + "\u0000" + g.policyRevision

    fun overrideForTest(
        client: AskAiClient?,
        online: Boolean,
        policy: AskPolicy = AskPolicy.OPEN,
        refused: (() -> Unit)? = null,
        features: Set<String> = setOf("thread-1"),
        insights: AskInsightsCap = AskInsightsCap.DEFAULT,
        scenes: AskScenesCap = AskScenesCap.NONE,
    ) {
        testOverride = Override(client, online, policy, features, insights, scenes)
        // A null hook restores the default server check.
        onRefused = refused ?: { AskServer.check(0L) }
    }
}
