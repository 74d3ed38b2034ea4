package com.ixdevia.student.spike.resources

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader

import com.ixdevia.student.spike.app.ContentProtection

import java.io.ByteArrayInputStream
import java.io.File
import java.lang.ref.WeakReference

/**
 * Sandboxed WebView host for simulations and animations: JavaScript on,
 * file and content access off, network loads blocked, a strict CSP on the
 * page, only the sim page served from the asset domain, every other request
 * answered 403, navigation away from the page blocked, and permission and
 * geolocation requests denied.
 */
@SuppressLint("SetJavaScriptEnabled")
open class SandboxWebView(
    context: Context,
    file: File,
    onGone: (() -> Unit)? = null,
    /** Called with the view once the sim page has finished loading. */
    onPageReady: ((WebView) -> Unit)? = null,
) : WebView(context) {

    /**
     * PAGE must stay exactly the URL built from SIM_HOST and the "/sim/" handler path, because
     * navigation and page-ready checks compare against it as a string.
     */
    companion object {
        const val SIM_HOST = "sim.reader.example"
        const val PAGE = "https://$SIM_HOST/sim/index.html"

        // Content-Security-Policy sent with the sim page.
        const val SIM_CSP =
            "sandbox allow-scripts; default-src 'none'; script-src 'unsafe-inline' blob:; " +
                    "style-src 'unsafe-inline'; img-src data: blob:; media-src data: blob:; " +
                    "font-src data:; connect-src 'none'; frame-src 'none'; worker-src blob:"

        /** The most recently created sandbox, weakly held. */
        @Volatile
        var latest: WeakReference<SandboxWebView>? = null
            private set
    }

    /** True once the renderer process was reported gone for this sandbox. */
    var rendererGone = false
        private set

    init {
        tag = "sim-sandbox"
        // A newer sandbox replaces this reference, and the weak hold lets a discarded view be
        // collected.
        latest = WeakReference(this)
        settings.javaScriptEnabled = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.blockNetworkLoads = true // no network loads at all
        settings.domStorageEnabled = false
        ContentProtection.prepareWebView(this)
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.setSupportMultipleWindows(false)
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.textZoom = 100

        // https://<SIM_HOST>/sim/index.html → the sim file, and nothing else.
        val handler = WebViewAssetLoader.PathHandler { path ->
            if (path != "index.html") return@PathHandler null
            WebResourceResponse(
                "text/html", "UTF-8", 200, "OK",
                mapOf(
                    "Content-Security-Policy" to SIM_CSP,
                    "X-Content-Type-Options" to "nosniff",
                    "Cache-Control" to "no-store",
                ),
                Media.attach(context).serve(file),
            )
        }
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain(SIM_HOST)
            .addPathHandler("/sim/", handler)
            .build()
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
        settings.mediaPlaybackRequiresUserGesture = true
        webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                request.deny()
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback,
            ) {
                // The second argument refuses the origin and the third stops the refusal from
                // being retained.
                callback.invoke(origin, false, false)
            }
        }
        webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Only GETs to the sim host reach the loader; everything else gets a 403.
                val url = request.url
                // Requests that are not GET, or that target another host, skip the loader entirely
                // and get the 403.
                if (request.method == "GET" && url.host == SIM_HOST) {
                    assetLoader.shouldInterceptRequest(url)?.let { return it }
                }
                return WebResourceResponse(
                    "text/plain", "UTF-8", 403, "Forbidden",
                    emptyMap(), ByteArrayInputStream(ByteArray(0)),
                )
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Other URLs that finish loading never trigger the ready callback; only an exact
                // match with PAGE does.
                if (url == PAGE) onPageReady?.invoke(view)
            }

            // Returning true cancels the navigation.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Every navigation other than the sim page itself is blocked.
                return request.url.toString() != PAGE
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // If false is returned, the system terminates the app after the renderer is gone.
                if (onGone == null) return false // no handler: let the system handle it
                // The flag is set before onGone runs, so the callback already sees it as true.
                rendererGone = true
                onGone()
                return true
            }
        }
        // Downloads are ignored.
        setDownloadListener { _, _, _, _, _ -> }

        // The page loads last, after both clients are installed, so the very first request already
        // goes through interception and navigation checks.
        loadUrl(PAGE)
    }

}
