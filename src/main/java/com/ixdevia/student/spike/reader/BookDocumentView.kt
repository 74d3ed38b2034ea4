package com.ixdevia.student.spike.reader

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * The WebView that shows the book: it loads `assets/web/book/reader.html` through
 * [WebViewAssetLoader], hands the page the read-state JSON, and turns the page's navigations into
 * [BookTap]s through [BookTaps.parse] against the targets of the JSON it was last given. Only the
 * reader's fixed assets and the media the JSON names ([BookTaps.media]) are served; everything
 * else is refused.
 *
 * [resolveImage] reads a scan (part null) or figure crop for a page; [onTopObserved] is told when
 * the page scrolled, and [position] then reports the line at the top. [onImageLoaded] is for a
 * media source that finishes loading later; the shelf's media are read while they are requested.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class BookDocumentView(
    context: Context,
    private val resolveImage: (String, String?) -> ByteArray?,
    private val onImageLoaded: () -> Unit,
    private val onTopObserved: () -> Unit,
) : WebView(context) {
    private val loader = WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
        .build()

    /** The targets of the JSON last handed to [render]; taps outside them are dropped. */
    @Volatile
    private var targets = BookTargets.NONE

    @Volatile
    private var onTap: (BookTap) -> Unit = {}
    private var pending: String? = null
    private var ready = false
    private var disposed = false

    init {
        tag = "book-document"
        isHapticFeedbackEnabled = false
        with(settings) {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            domStorageEnabled = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            setSupportZoom(false)
            builtInZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // The page applies the reader's own text size; the system scale reaches it through
            // the JSON, so the WebView must not scale again.
            textZoom = 100
        }
        webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()
                if (request.method != "GET") return refused()
                if (BookTaps.isAllowedAsset(url)) return loader.shouldInterceptRequest(request.url) ?: refused()
                val (pageId, part) = BookTaps.media(url, targets) ?: return refused()
                val bytes = resolveImage(pageId, part) ?: return refused()
                return WebResourceResponse(mimeOf(bytes), null, ByteArrayInputStream(bytes))
            }

            // The page never leaves: a main-frame navigation is a tap message.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (request.isForMainFrame && !disposed) tapped(request.url.toString())
                return true
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!disposed) tapped(url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (disposed) return
                ready = true
                pending?.let { apply(it) }
            }
        }
    }

    /** Loads the reader page, light or dark. */
    fun open(dark: Boolean) {
        loadUrl(BookTaps.pageUrl(dark))
    }

    /** Shows [json]; [tap] gets the page's taps from now on. */
    fun render(json: String, tap: (BookTap) -> Unit) {
        onTap = tap
        if (json == pending && ready) return
        targets = BookTargets.of(json)
        pending = json
        if (ready && !disposed) apply(json)
    }

    /** Handles one navigation from the page: a valid tap for the current targets, or nothing. */
    fun tapped(url: String) {
        BookTaps.parse(url, targets)?.let { onTap(it) }
    }

    /** Asks the page for the line at the top of the screen: (line ref, its offset, scan page). */
    fun position(onPosition: (String?, Int, String?) -> Unit) {
        if (!ready || disposed) return
        evaluateJavascript("window.readerPosition ? JSON.stringify(window.readerPosition()) : null") { reply ->
            if (disposed) return@evaluateJavascript
            val a = runCatching { JSONArray(JSONArray("[$reply]").getString(0)) }.getOrNull() ?: return@evaluateJavascript
            onPosition(a.optString(0).takeIf { !a.isNull(0) }, a.optInt(1), a.optString(2).takeIf { !a.isNull(2) })
        }
    }

    fun dispose() {
        disposed = true
        onTap = {}
        stopLoading()
        destroy()
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (!disposed && t != oldt) onTopObserved()
    }

    private fun apply(json: String) {
        // Handed over as a quoted string, never evaluated as source.
        evaluateJavascript("window.readerRender(${JSONObject.quote(json)})", null)
    }

    private fun refused() = WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))

    private fun mimeOf(b: ByteArray): String = when {
        b.size > 3 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "image/png"
        b.size > 2 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "image/jpeg"
        b.size > 11 && String(b, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
        else -> "image/svg+xml"
    }
}
