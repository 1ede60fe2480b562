// Stand-in for the basic2 library's WebView (com.steadyseller.basic2.webview.WebViewModule).
package com.steadyseller.basic2.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

/** A WebView set up for a web app: JavaScript and DOM storage on. */
@SuppressLint("SetJavaScriptEnabled")
class WebViewModule(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}
