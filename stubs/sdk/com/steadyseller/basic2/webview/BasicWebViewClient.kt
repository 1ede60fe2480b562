// Stand-in for the basic2 library's WebViewClient (com.steadyseller.basic2.webview.BasicWebViewClient).
package com.steadyseller.basic2.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.steadyseller.basic2.lib.WebViewHandler

/** The WebView loads http(s) itself; any other scheme goes to the app that handles it. */
open class BasicWebViewClient(
    private val activity: Activity,
    webViewHandler: WebViewHandler
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        open(request.url.toString())

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = open(url)

    private fun open(url: String): Boolean {
        if (URLUtil.isNetworkUrl(url)) return false
        return try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            true
        } catch (e: Exception) {
            false
        }
    }
}
