package com.ixdevia.student.spike.resources

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream

/**
 * WebView client of the SVG figure. Requests to the figure host are served through the asset
 * loader; anything else gets an empty 403. Navigation is always swallowed.
 */
internal class SvgFigureWebViewClient(
    private val loader: WebViewAssetLoader,
    private val scale: FigScale,
) : WebViewClient() {

    /**
     * Only the figure host reaches the asset loader. A path the loader does not serve returns null
     * and falls through to the same empty 403, so nothing goes to the network.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse =
        (if (request.url.host == "fig.sandbox.example") loader.shouldInterceptRequest(request.url) else null)
            ?: WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))

    /** The first change records the base scale (the old scale when it is positive, else the new
     *  one); every change records the current scale. */
    override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
        if (scale.base <= 0f) scale.base = oldScale.takeIf { it > 0f } ?: newScale
        scale.now = newScale
    }

    /** Once the page has loaded, its scale becomes both base and current scale, unless a base was
     *  already recorded. */
    override fun onPageFinished(view: WebView, url: String?) {
        val fit = view.scale
        // onScaleChanged may already have set the base, and it wins. A zero view scale is never
        // taken as a base.
        if (scale.base <= 0f && fit > 0f) {
            scale.base = fit
            scale.now = fit
        }
    }

    /**
     * Returning true keeps every navigation, link taps inside the figure included, on the current
     * page.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
}
