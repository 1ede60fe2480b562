/*
 * Calls the activity's WebViewClient callbacks by hand and checks the shadow WebView's last loaded
 * URL and last evaluated script, along with the view model's home-loaded flag. JUnit builds a new
 * instance for each test, so the fields give every test a fresh resumed activity, its WebView and
 * its client. The xxhdpi qualifier fixes the density at 3, so the pixel values in the safe-area
 * script can be checked exactly. After each test, settle() drains the main looper.
 */
package com.pelrerio.platform

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient.*
import androidx.lifecycle.ViewModelProvider
import com.pelrerio.platform.viewmodel.MainViewModel
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class PageHandlingTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = findView<WebView>(activity.window.decorView)!!
    private val web = shadowOf(webView)
    private val client = web.webViewClient
    /**
     * Taken from the activity's own ViewModelStore, so the flags checked here are the ones the
     * activity sets.
     */
    private val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
    private val home = "https://m.stg.webapp.example"

    /** A main-looper task dropped at the test's end would leave Compose's UI dispatcher stuck for later tests. */
    @After
    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Only the URL and the main-frame flag vary; the other fields are fixed values that the
     * client's checks do not depend on.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Every failure is reported for the home URL, so the tests depend only on the error code and
     * the frame.
     */
    private fun fail(code: Int, mainFrame: Boolean = true) = client.onReceivedError(webView, request(home, mainFrame),
        object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "failed"
        })

    @Test
    fun networkErrorShowsErrorPageThatGetsOnlyBaseUrl() {
        fail(ERROR_HOST_LOOKUP)
        assertEquals("file:///android_asset/error.html", web.lastLoadedUrl)
        client.onPageFinished(webView, "file:///android_asset/error.html")
        // The error page gets exactly one script, which sets only the base URL.
        assertEquals("BASE_URL = 'https://m.stg.webapp.example';", web.lastEvaluatedJavascript)
        assertFalse(viewModel.isHomeLoaded.value)
    }

    @Test
    fun onlyMainFrameNetworkErrorsLeaveThePage() {
        for (code in listOf(ERROR_CONNECT, ERROR_TIMEOUT, ERROR_UNSUPPORTED_SCHEME, ERROR_IO, ERROR_FAILED_SSL_HANDSHAKE)) {
            // Reloading home before each code resets lastLoadedUrl, so a stale error page cannot
            // make the next code pass.
            webView.loadUrl(home)
            fail(code)
            assertEquals("code $code", "file:///android_asset/error.html", web.lastLoadedUrl)
        }
        webView.loadUrl(home)
        fail(ERROR_HOST_LOOKUP, mainFrame = false)
        // A subframe error and a main-frame ERROR_BAD_URL both leave the page alone, so
        // lastLoadedUrl stays at home.
        fail(ERROR_BAD_URL)
        assertEquals(home, web.lastLoadedUrl)
    }

    @Test
    fun finishedPageGetsSafeAreaOfServiceOrExternalSite() {
        val density = activity.resources.displayMetrics.density
        // Converts the bottom inset from physical pixels to CSS pixels, as the script is expected
        // to do.
        val bottom = activity.getSafeAreaBottom() / density
        client.onPageFinished(webView, "$home/main")
        assertTrue(viewModel.isHomeLoaded.value)
        val service = web.lastEvaluatedJavascript
        // Status bar: 24dp is 72 physical px at xxhdpi, back to 24 CSS px.
        assertTrue(service.contains("const safeAreaTop = '24.0px'") && service.contains("Top: 72px"))
        assertTrue(service.contains("const safeAreaBottom = '${bottom}px'"))
        assertFalse(service.contains("webapp-external-site-padding"))

        // The apostrophe checks that the URL is escaped as it\'s, so it cannot end the JavaScript
        // string it is placed in.
        client.onPageFinished(webView, "https://shop.other.example/it's")
        val external = web.lastEvaluatedJavascript
        assertTrue(external.contains("webapp-external-site-padding") && external.contains("padding-top"))
        assertTrue(external.contains("const safeAreaTop = '24.0px'") && external.contains("it\\'s"))
    }

    @Test
    fun garminOAuthOpensCustomTabAndItsCallbackStaysInWebView() {
        val oauth = "https://connect.garmin.com/partner/oauth2Confirm?client_id=1"
        // true stops the WebView from loading the URL itself; a custom tab is opened instead, as
        // an ACTION_VIEW intent carrying the custom-tabs session extra.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(oauth)))
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(oauth, tab.dataString)
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))

        // The callback URL on the home host returns false, so the WebView loads it itself and no
        // other activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$home/watchCallback?code=7")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
