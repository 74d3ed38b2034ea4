package com.ixdevia.student.spike.ui.card

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat
import androidx.webkit.WebViewAssetLoader

import java.io.ByteArrayInputStream

import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * WebView that renders a learn card page from bundled assets and reports its
 * content height and focus range through [onLayout].
 *
 * With [nestedScrollHost] on and content taller than the view, vertical touch
 * drags are dispatched to the parent's nested scrolling hierarchy, so one
 * continuous gesture can move both the parent and the page.
 *
 * `drawnAt` is stamped when a render call has completed in the page.
 */
class LearnCardWebView(
    context: Context,
    private val onLayout: (CardLayout) -> Unit,
    private val onGone: () -> Unit,
) : WebView(context) {
    private val loader = WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
        .build()
    private var ready = false
    private var disposed = false

    /** Uptime of the last completed render. */
    @Volatile
    var drawnAt: Long = 0L
        private set

    /** Completed render calls. */
    @Volatile
    var renders: Int = 0
        private set

    /** Metric JS reads this WebView has completed. */
    @Volatile
    var measures: Int = 0
        private set

    /** Whether touch drags may be shared with the parent's nested scrolling. */
    var nestedScrollHost = false
        set(value) {
            field = value
            nested.isNestedScrollingEnabled = value
        }

    /** Bounds, in this view's coordinates, of a node inside the page that
     *  gained accessibility focus or was asked to be shown on screen. */
    var onAccessibilityFocus: ((Rect) -> Unit)? = null

    private var pending: Pair<String, (String) -> Unit>? = null
    @Volatile
    private var navigate: (String) -> Unit = {}
    private var pendingScroll: String? = null
    private var inFlight = 0
    private var destroyed = false
    private var attempts = 0

    init {
        tag = "learn-card"
        isLongClickable = false
        // Consumes long presses so none reach the page.
        setOnLongClickListener { true }
        isHapticFeedbackEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        with(settings) {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            blockNetworkLoads = true
            domStorageEnabled = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            setSupportZoom(false)
            builtInZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Pinned at 100 so text is not scaled, which keeps measured heights in CSS px.
            textZoom = 100
        }
        webViewClient =
            object : WebViewClient() {
                // Only allowlisted GET asset requests are served; everything
                // else gets a 403.
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse? {
                    val url = request.url.toString()
                    if (request.method != "GET" || !CardTapValidator.isAllowedAsset(url)) {
                        return denied()
                    }
                    // If the loader has no such asset, the request still gets a 403 and is not
                    // left to load elsewhere.
                    return loader.shouldInterceptRequest(request.url) ?: denied()
                }

                // Navigations never proceed; main-frame ones are handed to the
                // navigate callback instead.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    if (request.isForMainFrame && !disposed) navigate(request.url.toString())
                    return true
                }

                // The older overload is overridden as well, so navigations are blocked on
                // platforms that still call it.
                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    url: String,
                ): Boolean = true

                // Renderer gone: mark this view disposed and tell the owner
                // instead of letting the app crash.
                override fun onRenderProcessGone(
                    view: WebView,
                    detail: RenderProcessGoneDetail,
                ): Boolean {
                    // Set before onGone, so pending JS callbacks and posted runnables see disposed
                    // and bail.
                    disposed = true
                    ready = false
                    navigate = {}
                    onGone()
                    return true
                }
            }
        webChromeClient =
            object : WebChromeClient() {
                // Height and focus signals arrive as console messages; they
                // trigger a re-measure and are kept out of the log.
                override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                    val text = message.message()
                    if (CardTapValidator.isHeightSignal(text) ||
                        CardTapValidator.isFocusSignal(text)
                    ) {
                        if (!disposed) {
                            // Many signals in a row collapse into one posted measure.
                            removeCallbacks(measure)
                            post(measure)
                        }
                        return true
                    }
                    return super.onConsoleMessage(message)
                }

                // Native dialogs are denied.
                override fun onJsAlert(
                    view: WebView,
                    url: String?,
                    message: String?,
                    result: JsResult,
                ): Boolean {
                    result.cancel()
                    return true
                }

                override fun onJsConfirm(
                    view: WebView,
                    url: String?,
                    message: String?,
                    result: JsResult,
                ): Boolean {
                    result.cancel()
                    return true
                }

                override fun onJsPrompt(
                    view: WebView,
                    url: String?,
                    message: String?,
                    defaultValue: String?,
                    result: JsPromptResult,
                ): Boolean {
                    result.cancel()
                    return true
                }

                // Unload prompts are confirmed without showing anything.
                override fun onJsBeforeUnload(
                    view: WebView,
                    url: String?,
                    message: String?,
                    result: JsResult,
                ): Boolean {
                    result.confirm()
                    return true
                }
            }
        // Downloads are ignored.
        setDownloadListener { _, _, _, _, _ -> }
    }

    /** True once the renderer is up and payload apply has quiesced. */
    val drawn: Boolean
        get() = ready && !disposed && pending == null && inFlight == 0 && renders > 0

    fun open(dark: Boolean) {
        // Readiness polling starts with the load.
        loadUrl(CardTapValidator.pageUrl(dark))
        post(poll)
    }

    /**
     * Rebind this view to a new model. The JSON is applied once the page is
     * ready; it is passed as a quoted string, never evaluated as source.
     */
    fun render(
        json: String,
        onNavigate: (String) -> Unit,
    ) {
        // Only the latest model is kept. Before the page is ready, the poll applies it; a later
        // call replaces an earlier unapplied one.
        pending = json to onNavigate
        if (ready && !disposed) apply(json, onNavigate)
    }

    /**
     * Scroll a subtopic into view once the current render has settled.
     */
    fun scrollToSection(subtopicId: String) {
        pendingScroll = subtopicId
        // While a render is pending or in flight, the scroll waits; the render's completion
        // callback flushes it.
        if (ready && !disposed && pending == null && inFlight == 0) flushScroll()
    }

    private fun flushScroll() {
        val id = pendingScroll ?: return
        // Cleared before the call, so each request runs only once.
        pendingScroll = null
        evaluateJavascript(
            "window.learnScrollTo ? window.learnScrollTo(${JSONObject.quote(id)}) : false",
            null,
        )
    }

    private fun apply(
        json: String,
        next: (String) -> Unit,
    ) {
        // Cleared before evaluating, so drawn and scrollToSection see this model as taken while it
        // is in flight.
        pending = null
        // Swapped before the render runs, so navigations raised by the new content reach the new
        // callback.
        navigate = next
        inFlight++
        evaluateJavascript("window.learnRender(${JSONObject.quote(json)})") {
            // Never drops below zero, so drawn can still become true.
            inFlight = (inFlight - 1).coerceAtLeast(0)
            if (disposed) return@evaluateJavascript
            // The render has completed in the page; it may also have resized
            // the document, so measure right away.
            drawnAt = SystemClock.uptimeMillis()
            renders++
            measureNow()
            // A scroll is flushed only after the last outstanding render, so it targets the newest
            // content.
            if (inFlight == 0 && pending == null) flushScroll()
        }
        // Keep re-measuring for a bounded few seconds while the new content
        // settles.
        removeCallbacks(measure)
        // All five delays count from now, so measures run at 120 ms through 3 s. The
        // removeCallbacks above cancels any earlier settle series.
        SETTLE_MS.forEach { delay -> postDelayed(measure, delay) }
    }

    private fun measureNow() {
        if (!ready || disposed) return
        // A page without the metrics runtime answers '[0,-1]'.
        evaluateJavascript("window.learnMetrics ? JSON.stringify(window.learnMetrics()) : '[0,-1]'") { reply ->
            if (disposed) return@evaluateJavascript
            // Counted even when the reply cannot be parsed.
            measures++
            val metrics = CardTapValidator.parseMetrics(reply) ?: return@evaluateJavascript
            report(metrics)
        }
    }

    private fun report(m: CardMetrics) {
        val scale = resources.displayMetrics.density
        // Converts CSS px to device px. For example, 400 CSS px at density 2.75 gives 1100 px.
        val heightPx = (m.height * scale).roundToInt()
        // A non-positive height is dropped before it reaches lastHeightPx or the owner.
        if (heightPx <= 0) return
        lastHeightPx = heightPx
        onLayout(
            CardLayout(
                heightPx,
                m.focusTop?.let { (it * scale).roundToInt() },
                m.focusBottom?.let { (it * scale).roundToInt() },
                m.seq,
            ),
        )
        settleScroll()
    }

    /** Once the view is as tall as its content, any Y offset is stale:
     *  reset it. Runs on every measure and resize. */
    private fun settleScroll() {
        // The 1 px slack absorbs rounding between CSS height and view height.
        if (lastHeightPx > 0 && height >= lastHeightPx - 1 && scrollY != 0) {
            scrollTo(0, 0)
        }
    }

    /**
     * Stays 0 until the first positive measure; sharesScroll and settleScroll treat 0 as unknown.
     */
    private var lastHeightPx = 0

    override fun onSizeChanged(
        w: Int,
        h: Int,
        oldw: Int,
        oldh: Int,
    ) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Re-measure after a resize; a width change gets a little longer to
        // settle.
        removeCallbacks(measure)
        // Any earlier queued measure is replaced by one measure after the resize.
        postDelayed(measure, if (w != oldw) 60L else 16L)
        // A resize can leave an old scroll offset behind; drop it right away.
        settleScroll()
    }

    // Touches are shared with the parent only when hosting nested scroll and
    // the content is taller than the view.
    private fun sharesScroll(): Boolean = nestedScrollHost && !disposed && lastHeightPx > height + 1

    /**
     * While sharing scroll, vertical drags are offered to the nested scrolling
     * parent before the WebView handles them, and any distance the WebView
     * cannot scroll is dispatched to the parent afterwards, so the gesture
     * stays one continuous stream.
     */
    private val nested = NestedScrollingChildHelper(this)
    private var nestedLastY = 0
    private var nestedOffsetY = 0
    private var nestedActive = false
    private val nestedConsumed = IntArray(2)
    private val nestedOffset = IntArray(2)

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.actionMasked
        if (action == MotionEvent.ACTION_DOWN) {
            // Sharing is decided once per gesture, at ACTION_DOWN; a height change mid-drag does
            // not switch modes until the next down.
            nestedActive = sharesScroll()
            nestedOffsetY = 0
        }
        if (!nestedActive) return super.onTouchEvent(ev)

        // A copy is offset so the caller's event is left unchanged; it is recycled in the finally
        // block on every path.
        val event = MotionEvent.obtain(ev)
        return try {
            val eventY = ev.y.toInt()
            // nestedOffsetY is how far the parent has moved this view during the gesture; shifting
            // the copy by it gives the WebView steady coordinates even as the view slides.
            event.offsetLocation(0f, nestedOffsetY.toFloat())
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    nestedLastY = eventY
                    // Stops the parent from intercepting, so the drag stays in this view and is
                    // shared only through nested scrolling.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    nested.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH)
                    super.onTouchEvent(event)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Positive dy means the finger moved up. For example, last Y 200 and now 180
                    // gives dy 20, which scrolls the content down.
                    var dy = nestedLastY - eventY
                    // These are the helper's output arrays, reset so that stale values from an
                    // earlier move are not read.
                    nestedConsumed[1] = 0
                    nestedOffset[1] = 0
                    if (nested.dispatchNestedPreScroll(
                            0,
                            dy,
                            nestedConsumed,
                            nestedOffset,
                            ViewCompat.TYPE_TOUCH,
                        )
                    ) {
                        dy -= nestedConsumed[1]
                        event.offsetLocation(0f, -nestedOffset[1].toFloat())
                        nestedOffsetY += nestedOffset[1]
                    }
                    // The view itself moved on screen by nestedOffset[1], so the next raw Y is
                    // shifted by the same amount; subtracting it keeps the next dy from counting
                    // the parent's scroll as finger travel.
                    nestedLastY = eventY - nestedOffset[1]
                    val canMove =
                        dy != 0 &&
                            canScrollVertically(
                                if (dy > 0) {
                                    1
                                } else {
                                    -1
                                },
                            )
                    val handled = super.onTouchEvent(event)
                    // The WebView is at its edge in this direction, so the whole dy is passed to
                    // the parent as unconsumed distance.
                    if (dy != 0 && !canMove) {
                        nestedOffset[1] = 0
                        nestedConsumed[1] = 0
                        nested.dispatchNestedScroll(0, 0, 0, dy, nestedOffset, ViewCompat.TYPE_TOUCH, nestedConsumed)
                        nestedOffsetY += nestedOffset[1]
                        nestedLastY -= nestedOffset[1]
                    }
                    handled
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL,
                -> {
                    val handled = super.onTouchEvent(event)
                    // Stopped after super has seen UP or CANCEL, so the WebView finishes its own
                    // gesture handling first.
                    nested.stopNestedScroll(ViewCompat.TYPE_TOUCH)
                    nestedActive = false
                    parent?.requestDisallowInterceptTouchEvent(false)
                    handled
                }
                else -> super.onTouchEvent(event)
            }
        } finally {
            event.recycle()
        }
    }

    /**
     * Wraps the WebView's provider so that accessibility focus moves inside
     * the page are reported through [onAccessibilityFocus]. Every other
     * action passes through untouched.
     */
    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider? {
        val inner = super.getAccessibilityNodeProvider() ?: return null
        // The wrapper is reused while the WebView returns the same provider and rebuilt when it
        // returns a different one.
        return following?.takeIf { it.inner === inner }
            ?: FollowingProvider(inner).also { following = it }
    }

    private var following: FollowingProvider? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (ready) {
            // Re-measure and resume the heartbeat on reattach.
            post(measure)
            startHeartbeat()
        }
    }

    override fun onDetachedFromWindow() {
        // Stop the heartbeat while detached.
        removeCallbacks(heartbeat)
        // Removed before super, so no heartbeat is left queued once detached.
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(
        changedView: View,
        visibility: Int,
    ) {
        super.onVisibilityChanged(changedView, visibility)
        // Becoming visible: re-measure and repaint.
        if (visibility == View.VISIBLE && ready && !disposed) {
            removeCallbacks(measure)
            post(measure)
            invalidate()
        }
    }

    private var lastViewport = 0L
    private var sentViewport: Pair<Int, Int>? = null
    private var pendingViewport: Pair<Int, Int>? = null

    /**
     * The renderer's lazy-layout window: at most once per [VIEWPORT_MS], and
     * never to the same range twice in a row.
     */
    fun viewport(
        topCss: Int,
        bottomCss: Int,
    ) {
        if (disposed || !ready) return
        val range = topCss to bottomCss
        // A repeat of the last sent range is dropped even inside the interval.
        if (range == sentViewport) {
            removeCallbacks(flushViewport)
            pendingViewport = null
            return
        }
        val now = SystemClock.uptimeMillis()
        if (now - lastViewport >= VIEWPORT_MS) {
            removeCallbacks(flushViewport)
            pendingViewport = null
            sendViewport(topCss, bottomCss)
        } else {
            // Trailing edge: the latest range is sent once the interval has
            // passed.
            pendingViewport = range
            removeCallbacks(flushViewport)
            // Waits only the rest of the interval. For example, 100 ms after the last send, it
            // waits 150 ms.
            postDelayed(flushViewport, VIEWPORT_MS - (now - lastViewport))
        }
    }

    private val flushViewport = Runnable { pendingViewport?.let { (t, b) -> pendingViewport = null; sendViewport(t, b) } }

    private fun sendViewport(
        topCss: Int,
        bottomCss: Int,
    ) {
        if (disposed) return
        lastViewport = SystemClock.uptimeMillis()
        sentViewport = topCss to bottomCss
        // Guarded so a page without the runtime does not throw.
        evaluateJavascript("window.learnViewport ? window.learnViewport($topCss, $bottomCss) : false", null)
    }

    private fun startHeartbeat() {
        removeCallbacks(heartbeat)
        // Not started while detached; onAttachedToWindow restarts it.
        if (disposed || !isAttachedToWindow) return
        postDelayed(heartbeat, HEARTBEAT_MS)
    }

    /** Releases this renderer for good. */
    fun dispose() {
        // Separate from disposed because onRenderProcessGone sets disposed but not destroyed, so
        // dispose still reaches destroy() after a renderer crash. A second call returns here.
        if (destroyed) return
        destroyed = true
        // Captured before ready is cleared below.
        val reachedPage = ready
        disposed = true
        ready = false
        navigate = {}
        onAccessibilityFocus = null
        following = null
        // Let the page tear down its runtime if it ever got that far.
        if (reachedPage) runCatching { evaluateJavascript("window.learnDispose ? window.learnDispose() : false", null) }
        removeCallbacks(poll)
        removeCallbacks(measure)
        removeCallbacks(heartbeat)
        removeCallbacks(flushViewport)
        // Ends an active nested scroll so the parent is not left mid-gesture.
        if (nestedActive) {
            nested.stopNestedScroll(ViewCompat.TYPE_TOUCH)
            nestedActive = false
        }
        stopLoading()
        (parent as? ViewGroup)?.removeView(this)
        destroy()
    }

    private fun denied() =
        WebResourceResponse(
            "text/plain",
            "UTF-8",
            403,
            "Forbidden",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0)),
        )

    // `addJavascriptInterface` is never called; readiness is polled instead,
    // with a slower interval after the first 150 attempts.
    private val poll: Runnable =
        object : Runnable {
            override fun run() {
                if (disposed) return
                // The page marks readiness on the document element.
                evaluateJavascript("(document.documentElement && document.documentElement.dataset.ready) || ''") { s ->
                    if (disposed) return@evaluateJavascript
                    // evaluateJavascript returns its result JSON-encoded, so the string "1"
                    // arrives with its quotes.
                    if (s == "\"1\"") {
                        ready = true
                        pending?.let { (json, next) -> apply(json, next) }
                        startHeartbeat()
                    } else {
                        // The first 150 attempts run every 100 ms, about 15 s; after that it polls
                        // every 500 ms. Polling only stops when the page is ready or the view is
                        // disposed.
                        attempts++
                        postDelayed(this, if (attempts < 150) 100L else 500L)
                    }
                }
            }
        }

    private val measure = Runnable { measureNow() }

    /**
     * Re-measures once per [HEARTBEAT_MS] while attached, so a resize whose
     * event was missed or came late still gets corrected.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            if (disposed || !isAttachedToWindow) return
            measureNow()
            postDelayed(this, HEARTBEAT_MS)
        }
    }

    /** Delegates to the WebView's provider and follows accessibility focus
     *  and show-on-screen actions with the focused node's bounds. */
    private inner class FollowingProvider(
        val inner: AccessibilityNodeProvider,
    ) : AccessibilityNodeProvider() {
        override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfo? =
            inner.createAccessibilityNodeInfo(virtualViewId)

        override fun addExtraDataToAccessibilityNodeInfo(
            virtualViewId: Int,
            info: AccessibilityNodeInfo,
            extraDataKey: String,
            arguments: Bundle?,
        ) = inner.addExtraDataToAccessibilityNodeInfo(virtualViewId, info, extraDataKey, arguments)

        override fun findAccessibilityNodeInfosByText(
            text: String,
            virtualViewId: Int,
        ): List<AccessibilityNodeInfo>? = inner.findAccessibilityNodeInfosByText(text, virtualViewId)

        override fun findFocus(focus: Int): AccessibilityNodeInfo? = inner.findFocus(focus)

        override fun performAction(
            virtualViewId: Int,
            action: Int,
            arguments: Bundle?,
        ): Boolean {
            // The inner provider acts first; a move is followed only if it reports success.
            val handled = inner.performAction(virtualViewId, action, arguments)
            // Follow a confirmed accessibility focus or show-on-screen action.
            if (handled && (
                    action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS ||
                        action == android.R.id.accessibilityActionShowOnScreen
                )
            ) {
                follow(virtualViewId)
            }
            return handled
        }

        private fun follow(virtualViewId: Int) {
            // HOST_VIEW_ID is this view itself, not a node inside the page.
            if (virtualViewId == AccessibilityNodeProvider.HOST_VIEW_ID || disposed) return
            val rect = Rect()
            inner.createAccessibilityNodeInfo(virtualViewId)?.getBoundsInScreen(rect) ?: return
            // The rect is in screen coordinates: convert it to this view's
            // coordinates and keep only the part inside the view.
            val origin = IntArray(2).also { getLocationOnScreen(it) }
            rect.offset(-origin[0], -origin[1])
            // intersect clips rect in place. A node wholly outside the view is not reported.
            if (!rect.intersect(0, 0, width, height)) return
            // Posted, so the owner's callback runs after performAction has returned.
            post { if (!disposed) onAccessibilityFocus?.invoke(rect) }
        }
    }

    companion object {
        private const val HEARTBEAT_MS = 1_000L

        // Bounded: re-measures after a render stop after 3 s.
        private val SETTLE_MS = longArrayOf(120, 300, 700, 1_500, 3_000)

        private const val VIEWPORT_MS = 250L
    }
}
