/*
 * Helpers that let tests act on WebView pages without their scripts running. They find card views
 * in a view tree, answer a pending ready check, and hand URLs to a page's WebViewClient as though
 * the page had navigated.
 */
package com.ixdevia.student.spike.ui.card

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf

/** The printed cards shown under [v]. */
fun cardViews(v: View): List<LearnCardWebView> = allViews(v).filterIsInstance<LearnCardWebView>()

/** [v] and every view under it. */
fun allViews(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

/**
 * A tap on [card]'s page: the page reports ready (the page script does not run here), then the
 * page's link `/printed/[path]` is followed as the page would follow it.
 */
fun follow(card: LearnCardWebView, path: String) {
    val web = shadowOf(card)
    // Only when the last evaluated script asked for `dataset.ready` is its callback answered. The
    // answer is "\"1\"", the JSON-encoded string that evaluateJavascript would deliver. `orEmpty`
    // covers a page that has evaluated nothing.
    if (web.lastEvaluatedJavascript.orEmpty().contains("dataset.ready")) web.lastEvaluatedJavascriptCallback.onReceiveValue("\"1\"")
    navigate(card, "https://appassets.androidplatform.net/printed/$path")
}

/** A navigation of [view]'s page to [url], handed to its client as the page would make it. */
fun navigate(view: WebView, url: String) {
    val link = Uri.parse(url)
    // The request is a main-frame GET with a user gesture and no redirect. The client's return
    // value is ignored.
    shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, object : WebResourceRequest {
        override fun getUrl() = link
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })
}
