// Stand-in for the basic2 library's WebView stack (com.steadyseller.basic2.lib.WebViewHandler).
package com.steadyseller.basic2.lib

import android.webkit.WebView

/** Holds the app's WebViews, the root one first; the last one is the one on top. */
class WebViewHandler(rootWebView: WebView) {
    private val webViews = mutableListOf(rootWebView)

    fun getTopWebView(): WebView = webViews.last()
}
