package com.ixdevia.student.spike.resources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import com.ixdevia.student.spike.ui.theme.Bl
import android.annotation.SuppressLint
import android.content.Context
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream
import org.json.JSONObject

/**
 * The lesson player.
 */
@Composable
fun SceneView(json: String, onTap: (SceneTap) -> Unit, modifier: Modifier = Modifier) {
  // AndroidView keeps the view from its first composition, so a captured
  // callback would go stale; read the latest one through State instead.
  val onTapState by rememberUpdatedState(onTap)
  // Bumped by the view when it asks to be rebuilt; keys the AndroidView below.
  val revival = remember { mutableIntStateOf(0) }
  // dark reaches the view only in factory, so a theme change shows only once the view is rebuilt.
  val dark = Bl.colors.dark
  val paper = Bl.colors.card.toArgb()
  // The tap bounds come from this scene's JSON.
  val targets = remember(json) { SceneTargets.of(json) }
  // A new key discards the old view through onRelease and runs factory again for a fresh one.
  key(revival.intValue) {
    AndroidView(
      factory = { ctx ->
        SceneWebView(ctx) { revival.intValue++ }.apply {
          setBackgroundColor(paper)
          open(dark)
        }
      },
      modifier = modifier.testTag("scene-player"),
      onRelease = { it.dispose() },
    ) { v ->
      v.setBackgroundColor(paper)
      // Posted to the view's queue instead of being called inside the URL callback. URLs that are
      // not taps are dropped.
      v.render(json) { url -> SceneTaps.tap(url, targets)?.let { t -> v.post { onTapState(t) } } }
    }
  }
}

/**
 * The scene player's WebView: it loads the bundled player page ([SceneTaps.pageUrl]), serves only
 * the assets [SceneTaps] allows (everything else gets a 403), hands every navigation the page
 * makes to the callback of the last [render] instead of following it, and calls [onGone] when its
 * renderer dies.
 */
@SuppressLint("SetJavaScriptEnabled")
class SceneWebView(context: Context, private val onGone: () -> Unit) : WebView(context) {
    private val loader = WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
        .build()
    private var ready = false
    private var disposed = false
    private var pending: String? = null
    private var onUrl: (String) -> Unit = {}

    init {
        with(settings) {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            blockNetworkLoads = true
            domStorageEnabled = false
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            textZoom = 100
        }
        webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()
                if (request.method == "GET" && SceneTaps.isAllowedAsset(url)) {
                    loader.shouldInterceptRequest(request.url)?.let { return it }
                }
                return WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (!disposed) onUrl(request.url.toString())
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                ready = true
                pending?.let(::push)
                pending = null
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                disposed = true
                onGone()
                return true
            }
        }
    }

    /** Loads the player page in the [dark] or light theme. */
    fun open(dark: Boolean) {
        ready = false
        loadUrl(SceneTaps.pageUrl(dark))
    }

    /** Hands [json] to the page once it has loaded; [onUrl] receives the page's navigations. */
    fun render(json: String, onUrl: (String) -> Unit) {
        this.onUrl = onUrl
        if (ready) push(json) else pending = json
    }

    private fun push(json: String) {
        if (!disposed) evaluateJavascript("window.sceneRender && window.sceneRender(${JSONObject.quote(json)})", null)
    }

    fun dispose() {
        disposed = true
        onUrl = {}
        stopLoading()
        destroy()
    }
}
