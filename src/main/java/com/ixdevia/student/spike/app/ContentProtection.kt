/*
 * Gives access to content files and sets up WebViews for content. Each WebView runs without cache.
 * The WebView cache is cleared only until a flag in the preferences records that it was done.
 */
package com.ixdevia.student.spike.app

import android.content.Context
import android.webkit.WebSettings
import android.webkit.WebView
import com.ixdevia.student.spike.learn.store.ContentFiles

object ContentProtection {
    /**
     * Delegates to the delivery ContentProtection for the given context.
     */
    fun files(context: Context): ContentFiles = com.ixdevia.student.spike.delivery.ContentProtection.forContext(context)

    fun prepareWebView(view: WebView) {
        view.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        val prefs = view.context.applicationContext
            .getSharedPreferences("content-protection", Context.MODE_PRIVATE)
        // Locks so that views prepared at the same time clear the cache once, not twice.
        synchronized(this) {
            if (!prefs.getBoolean("web-cache-cleared-v1", false)) {
                view.clearCache(true)
                prefs.edit().putBoolean("web-cache-cleared-v1", true).apply()
            }
        }
    }
}
