/*
 * Turns a card's JSON into HTML, shows it in a LearnCardWebView, and sizes the host to the body
 * height the page reports. LearnCardView checks whether the card is a drawing card. It then builds
 * a presenter call and a tap handler, and both go to CardWebHost. CardWebHost re-presents the HTML
 * whenever one of its remembered inputs changes. It keeps a placeholder skeleton over the page
 * until the first height report arrives. After that it pins the box to the reported height, capped
 * by cardHostHeight. Focus reports and accessibility focus scroll the matching rect into view, and
 * drawing cards also send their visible window slice back to the WebView as a viewport.
 */
package com.ixdevia.student.spike.ui.card

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.launch

/** Host height used until the first layout report arrives. */
private const val FALLBACK_STANDARD_DP = 120

/**
 * Renders a learn card from [json] and routes validated taps to [onTap].
 *
 *  • [onFocus] — fired when a layout report carries a new feedback focus.
 */
@Composable
fun LearnCardView(
    json: String,
    onTap: (CardTap) -> Unit,
    modifier: Modifier = Modifier,
    minHeight: Dp = 0.dp,
    onFocus: (() -> Unit)? = null,
) {
    // The tap handler is built once per HTML. Reading onTap through this state means a new onTap
    // lambda takes effect without rebuilding the handler.
    val onTapState = rememberUpdatedState(onTap)
    // A drawing card sizes its own viewport from the device height and the min height.
    val deviceH = LocalConfiguration.current.screenHeightDp.toFloat()
    // A negative minHeight is clamped to 0.
    val minH = minHeight.value.coerceAtLeast(0f)
    // This is a raw substring check for the quoted word "drawing" anywhere in the JSON. It is
    // remembered per JSON string.
    val drawing = remember(json) { json.contains("\"drawing\"") }
    // The host's own minHeight is left at its default, so the presenter's h argument is 0. The min
    // height reaches the presenter only as sheetH, and only for drawing cards. For drawing cards
    // the fallbackSize pair changes with device height or min height, which re-presents the HTML.
    CardWebHost(
        json = json,
        present = { raw, dark, size, reducedMotion, h, interactive ->
            CardJsonPresenter.present(
                raw,
                dark,
                size,
                reducedMotion,
                h,
                interactive,
                screenH = if (drawing) deviceH else 0f,
                sheetH = if (drawing) minH else 0f,
            )
        },
        handlerFor = { html ->
            val targets = CardTargets.of(html);
            { raw ->
                CardTapValidator.tap(raw, targets)?.let { onTapState.value(it) }
            }
        },
        fallbackSize = if (drawing) deviceH to minH else null,
        reportViewport = drawing,
        onFocus = onFocus,
        modifier = modifier,
    )
}

/**
 * Hosts a [LearnCardWebView] that renders the presented card html, sizes itself to the
 * reported body height and routes taps through [handlerFor].
 */
@Composable
fun CardWebHost(
    json: String,
    present: (String, Boolean, Float, Boolean, Float, Boolean) -> String,
    modifier: Modifier = Modifier,
    section: String? = null,
    minHeight: Dp = 0.dp,
    interactive: Boolean = false,
    onLayout: ((CardLayout) -> Unit)? = null,
    nestedScrollHost: Boolean = false,
    /** Only keys the presented html: a change re-presents the card. */
    fallbackSize: Any? = null,
    verticalScrollBar: Boolean = true,
    /** Report the host's visible rect to the WebView as its viewport. */
    reportViewport: Boolean = false,
    onFocus: (() -> Unit)? = null,
    handlerFor: (html: String) -> (raw: String) -> Unit,
) {
    val c = Bl.colors
    val dark = c.dark
    val reducedMotion = LocalReducedMotion.current
    val density = LocalDensity.current
    // Base text size follows the font scale, clamped to 12..48.
    val textSize = (CardJsonPresenter.BASE_SIZE * density.fontScale).coerceIn(12f, 48f)
    // A negative minHeight is clamped to 0. The value both feeds present and keys the remembered
    // HTML.
    val minHeightDp = minHeight.value.coerceAtLeast(0f)
    // The HTML is re-presented only when one of these keys changes. fallbackSize is passed here
    // purely as a key.
    val html = remember(json, interactive, dark, textSize, reducedMotion, minHeightDp, fallbackSize) {
        present(json, dark, textSize, reducedMotion, minHeightDp, interactive)
    }
    val handlerForState = rememberUpdatedState(handlerFor)
    // The handler is rebuilt only for new HTML. It reads the latest handlerFor at that moment.
    val handler = remember(html) { handlerForState.value(html) }
    val onLayoutState = rememberUpdatedState(onLayout)
    // Reported body height in px; 0 until the first report.
    var hostPx by remember { mutableIntStateOf(0) }
    // Incremented by onGone. key(epoch) then discards the old AndroidView and creates a fresh
    // WebView.
    var epoch by remember { mutableIntStateOf(0) }
    // Holds the last section that was scrolled to, so update does not scroll again on every pass.
    // It is reset to null when the view is gone, so a rebuilt view scrolls once more.
    var target by remember { mutableStateOf<String?>(null) }
    // This is 120dp in px; at density 2.0 it is 240 px.
    val fallback = with(density) { FALLBACK_STANDARD_DP.dp.roundToPx() }
    val canvasArgb = c.canvas.toArgb()
    // True when the reported height is above the 250,000 px cap. The host stops growing at the
    // cap, and the WebView is made to scroll the rest itself.
    val overflow = hostPx > MAX_HOST_PX
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // The currently attached view, cleared when it is gone or released.
    val viewRef = remember { mutableStateOf<LearnCardWebView?>(null) }
    // Last handled focus sequence; a report with the same or an older one is ignored.
    var lastFocusSeq by remember { mutableIntStateOf(0) }
    val onFocusState = rememberUpdatedState(onFocus)
    Box(
        modifier
            .fitCardContent(if (hostPx > 0) hostPx else fallback)
            .clipToBounds()
            .let { base ->
                if (!reportViewport) base else base.onGloballyPositioned {
                    // No view is attached yet, or it has been released, so there is nothing to
                    // report.
                    val v = viewRef.value ?: return@onGloballyPositioned
                    val rect = it.boundsInWindow()
                    val scaffoldTop = it.positionInWindow().y
                    if (rect.bottom - rect.top <= 0f || rect.right - rect.left <= 0f) {
                        v.viewport(0, 0)
                        return@onGloballyPositioned
                    }
                    // boundsInWindow is clipped to what is visible, while positionInWindow is the
                    // host's unclipped top. For example, with the host top at -300 px, visible
                    // bounds from 0 to 600 and density 2, the viewport is (0+300)/2=150 to
                    // (600+300)/2=450 dp. An empty visible area is sent as viewport(0, 0).
                    val d = density.density
                    // Visible part of the host, in dp from the host's own top.
                    v.viewport(((rect.top - scaffoldTop) / d).toInt(), ((rect.bottom - scaffoldTop) / d).toInt())
                }
            },
    ) {
        // A new epoch rebuilds the WebView after the old one is gone.
        key(epoch) {
            AndroidView(
                {
                    // Each report updates hostPx and is forwarded to onLayout. A focus scroll
                    // happens only when seq, top and bottom are all present and seq is above the
                    // last handled one. Since lastFocusSeq starts at 0, the first accepted seq
                    // must be at least 1.
                    LearnCardWebView(
                        context = it,
                        onLayout = { report ->
                            hostPx = report.heightPx
                            onLayoutState.value?.invoke(report)
                            val seq = report.focusSeq ?: return@LearnCardWebView
                            val top = report.feedbackTopPx ?: return@LearnCardWebView
                            val bottom = report.feedbackBottomPx ?: return@LearnCardWebView
                            if (seq <= lastFocusSeq) return@LearnCardWebView
                            lastFocusSeq = seq
                            onFocusState.value?.invoke()
                            scope.launch {
                                // Wait one frame before bringing the feedback into view.
                                withFrameNanos { }
                                // The rect runs from the feedback top to its bottom in WebView px
                                // and spans the view's width. If the view is gone by then, the
                                // width falls back to 0.
                                val host = viewRef.value
                                requester.bringIntoView(
                                    Rect(0f, top.toFloat(), host?.width?.toFloat() ?: 0f, bottom.toFloat()),
                                )
                            }
                        },
                        onGone = {
                            epoch++
                            target = null
                            viewRef.value = null
                        },
                    )
                        .also { v ->
                            viewRef.value = v
                            // These initial settings are applied again in update, where overflow
                            // can switch on the nested scrolling and the vertical scroll bar.
                            v.setBackgroundColor(canvasArgb)
                            v.nestedScrollHost = nestedScrollHost
                            v.setVerticalScrollBarEnabled(verticalScrollBar)
                            v.setHorizontalScrollBarEnabled(false)
                            // Brings the rect of the accessibility-focused element into view
                            // through the same requester used for feedback focus.
                            v.onAccessibilityFocus = { r ->
                                scope.launch {
                                    requester.bringIntoView(Rect(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat()))
                                }
                            }
                            // open runs once per created view. The HTML itself is loaded by render
                            // in update.
                            v.open(dark)
                        }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .bringIntoViewRequester(requester),
                update = {
                    it.setBackgroundColor(canvasArgb)
                    // Content taller than the cap scrolls inside the host.
                    it.nestedScrollHost = nestedScrollHost || overflow
                    it.setVerticalScrollBarEnabled(verticalScrollBar || overflow)
                    it.render(html, handler)
                    if (section != null && section != target) {
                        // target is recorded before scrolling, so the section is scrolled to only
                        // when it differs from the last one.
                        target = section
                        it.scrollToSection(section)
                    }
                },
                onRelease = {
                    if (viewRef.value == it) viewRef.value = null
                    it.dispose()
                },
            )
        }
        // Shown until the first height report arrives.
        if (hostPx == 0) {
            // Covers the WebView, filling the host's fallback-sized box, until the first report
            // sets hostPx above 0.
            CardSkeleton(Modifier.matchParentSize())
        }
    }
}

/**
 * A placeholder card with three grey bars inside a bordered rounded card. Its semantics are
 * cleared and replaced by a single content description.
 */
@Composable
private fun CardSkeleton(modifier: Modifier) {
    val c = Bl.colors
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier
            .background(c.canvas)
            .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 8.dp)
            .testTag("learn-card-skeleton")
            .clearAndSetSemantics { contentDescription = "লোড হচ্ছে" },
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(c.card, shape)
                .border(1.dp, c.cardBorder, shape)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each bar's width as a fraction of the card's inner width.
            val lines = listOf(0.92f, 0.78f, 0.55f)
            lines.forEach { fraction ->
                Box(
                    Modifier
                        .fillMaxWidth(fraction)
                        .height(14.dp)
                        .background(c.innerBox, RoundedCornerShape(7.dp)),
                )
            }
        }
    }
}

/**
 * Width is maxWidth when bounded, otherwise minWidth. Height comes from cardHostHeight. The child
 * is measured at exactly that size, so the WebView always fills the host.
 */
fun Modifier.fitCardContent(contentPx: Int): Modifier = layout { measurable, constraints ->
    val width = if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.minWidth
    val height = cardHostHeight(contentPx, constraints)
    val placeable = measurable.measure(Constraints.fixed(width, height))
    layout(width, height) { placeable.place(0, 0) }
}

/**
 * Host height for [contentPx], fitted to [constraints] and capped at [MAX_HOST_PX].
 */
fun cardHostHeight(contentPx: Int, constraints: Constraints): Int {
    // For example: -5 becomes 0, and 300,000 becomes 250,000. With bounds 0..800, a content of
    // 1,200 becomes 800. With a minimum of 200 and no upper bound, a content of 100 becomes 200.
    val content = contentPx.coerceIn(0, MAX_HOST_PX)
    val fitted = if (constraints.hasBoundedHeight)
        content.coerceIn(constraints.minHeight, constraints.maxHeight)
    else content.coerceAtLeast(constraints.minHeight)
    // The cap is applied again here because a minHeight above MAX_HOST_PX could otherwise push the
    // fitted height past it.
    return fitted.coerceAtMost(MAX_HOST_PX)
}

/** Upper bound for the host's height, in px. */
const val MAX_HOST_PX = 250_000
