/*
 * Sets up a WebViewModule with a custom client and the "Android" bridge, then renders it through
 * MainScreen, which reacts to MainViewModel state. Page calls arrive on WebAppInterface, which
 * mostly stores callback names and raises request flags in the view model, or forwards workout
 * commands to the view model's location manager. Data flows the other way too: push extras and
 * deep links become viewModel.pushUrl for MainScreen to open, and GPS and foreground JSON is
 * passed to a named page function on the top WebView. The bridge is attached before setContent, so
 * it already exists when MainScreen loads the first page.
 */
package com.pelrerio.platform

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.pelrerio.platform.service.LocationForegroundService
import com.pelrerio.platform.ui.view.MainScreen
import com.pelrerio.platform.utils.PreferenceUtils
import com.pelrerio.platform.utils.ToastUtils
import com.pelrerio.platform.viewmodel.MainViewModel
import com.pelrerio.platform.web.CustomWebViewClient
import com.pelrerio.platform.worker.HealthKitBackgroundSyncWorker
import com.steadyseller.basic2.lib.WebViewHandler
import com.steadyseller.basic2.utils.Debug
import com.steadyseller.basic2.webview.WebViewModule
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Launcher activity: hosts the web app in a WebViewModule inside MainScreen, gives the page the
 * "Android" JavaScript interface, and hands push URLs, deep links and the workout service's JSON
 * on to the page.
 */
class MainActivity : ComponentActivity() {

    /**
     * Passed straight to MainScreen, so the flags and callback names set here are the ones its
     * effects observe.
     */
    private val viewModel: MainViewModel by viewModels()
    private lateinit var webView: WebViewModule
    private lateinit var webViewHandler: WebViewHandler
    /**
     * Set by onStop and cleared at the end of each onStart, so it is false on the first start and
     * true only after the activity was actually stopped.
     */
    private var wentToBackground = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Done before the WebView exists, so it comes before any page call can reach
        // locationManager.
        viewModel.initializeLocationManager(this)

        webView = WebViewModule(this)
        webViewHandler = WebViewHandler(webView)
        webView.webViewClient = CustomWebViewClient(this, webViewHandler, viewModel, this)
        webView.addJavascriptInterface(WebAppInterface(), "Android")

        // Later intents delivered to this same instance go through onNewIntent instead.
        handlePushIntent(intent)

        // The flows have no replay, so they are collected for the whole life of the activity.
        lifecycleScope.launch {
            PelreRioApp.deepLinkFlow.collect { viewModel.pushUrl.value = it }
        }
        lifecycleScope.launch {
            // The payload is passed as a quoted string, so the page function receives raw JSON
            // text and must parse it itself.
            PelreRioApp.gpsDataFlow.collect { sendToPage("receiveGpsData", it) }
        }
        lifecycleScope.launch {
            PelreRioApp.appForegroundFlow.collect { sendToPage("receiveAppStatus", it) }
        }

        setContent {
            MainScreen(
                webView = webView,
                viewModel = viewModel,
                webViewHandler = webViewHandler,
                onWebViewCreated = { Debug.printLog("###", "MainActivity WebView created") },
                onChildWebViewContainerCreated = { Debug.printLog("###", "MainActivity child WebView container created") },
                getTopWebView = { webViewHandler.getTopWebView() }
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so later reads of intent see the newest extras
        // rather than the launch ones.
        setIntent(intent)
        handlePushIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Back in the foreground during a workout: the service sends its current state again.
        if (wentToBackground && viewModel.locationManager?.trackingStatus == true) {
            // This happens only after a real stop-and-start while tracking; the first start, and
            // starts with no active workout, send nothing.
            startService(Intent(this, LocationForegroundService::class.java).setAction("ACTION_SYNC_WEBVIEW"))
        }
        wentToBackground = false
    }

    override fun onStop() {
        super.onStop()
        wentToBackground = true
    }

    private fun handlePushIntent(intent: Intent?) {
        // A missing, null or empty push_url is ignored, so such an intent leaves any pending
        // pushUrl untouched.
        intent?.getStringExtra("push_url")?.takeIf { it.isNotEmpty() }?.let {
            Debug.printLog("###", "MainActivity push_url = $it")
            viewModel.pushUrl.value = it
        }
    }

    private fun sendToPage(function: String, json: String) {
        // Example: "receiveGpsData" with {"lat":1} becomes receiveGpsData("{\"lat\":1}"). The
        // script runs in whatever getTopWebView returns at that moment, not necessarily webView.
        webViewHandler.getTopWebView().evaluateJavascript("$function(${JSONObject.quote(json)})", null)
    }

    /** Bottom system bar inset in physical pixels. */
    fun getSafeAreaBottom(): Int =
        ViewCompat.getRootWindowInsets(window.decorView)
            ?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0

    /**
     * Returns false only when no activity can show the URL; other exceptions are not caught here.
     */
    fun openGarminOAuthInCustomTab(url: String): Boolean = try {
        CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
        true
    } catch (e: ActivityNotFoundException) {
        Debug.printLog("###", "Custom Tab open failed: ${e.message}")
        false
    }

    /** The page's calls; they arrive on the WebView's bridge thread and run on the main thread. */
    inner class WebAppInterface {
        /**
         * runOnUiThread runs the block at once when already on the main thread, otherwise posts
         * it; the bridge methods return before the work is done and report nothing back to the
         * page.
         */
        private fun onMain(block: () -> Unit) = runOnUiThread(block)

        @JavascriptInterface
        fun requestGalleryUpload(callback: String) = onMain {
            // The callback name is stored before the flag, so when MainScreen reacts to the flag,
            // the result handler already knows which page function to call.
            viewModel.imageUploadCallback.value = callback
            viewModel.requestGalleryUpload.value = true
        }

        @JavascriptInterface
        fun requestCameraUpload(callback: String) = onMain {
            viewModel.imageUploadCallback.value = callback
            viewModel.requestCameraUpload.value = true
        }

        @JavascriptInterface
        fun requestMultiGalleryUpload(callback: String, maxCount: Int) = onMain {
            viewModel.multiImageUploadCallback.value = callback
            viewModel.maxImageCount.value = maxCount
            viewModel.requestMultiGalleryUpload.value = true
        }

        /** [params]: JSON with cycle, exerciseNo, exerciseType, missionTime, missionValue, challengeNo, workoutType, gender, weight, height. */
        @JavascriptInterface
        fun startTracking(params: String) = onMain {
            val json = JSONObject(params)
            // Null for a missing key, JSON null or a non-numeric value; for example, "cycle":"abc"
            // gives NaN, hence null, which the calls below turn into 5.0.
            fun number(key: String) = if (json.isNull(key)) null else json.optDouble(key).takeIf { !it.isNaN() }
            // Null for a missing key or JSON null; other values, numbers included, come back in
            // their string form.
            fun text(key: String) = if (json.isNull(key)) null else json.optString(key)
            // Without a manager the call is dropped silently, and the page gets no answer either
            // way.
            val manager = viewModel.locationManager ?: return@onMain
            val challengeNo = text("challengeNo")
            // A present, non-null challengeNo picks the V2 start, where exerciseNo is required;
            // {"challengeNo":"3","exerciseNo":"9","exerciseType":"run"} reaches startTrackingV2
            // with cycle 5.0. Otherwise exerciseNo is optional and workoutType is passed.
            // exerciseType is read with getString on both paths, so it must be present.
            if (challengeNo != null) {
                manager.startTrackingV2(
                    number("cycle") ?: 5.0, json.getString("exerciseNo"), json.getString("exerciseType"),
                    number("missionTime"), number("missionValue"), challengeNo,
                    text("gender"), number("weight"), number("height")
                )
            } else {
                manager.startTracking(
                    number("cycle") ?: 5.0, text("exerciseNo"), json.getString("exerciseType"),
                    number("missionTime"), text("workoutType"), number("missionValue"),
                    text("gender"), number("weight"), number("height")
                )
            }
        }

        @JavascriptInterface
        fun pauseTracking() = onMain { viewModel.locationManager?.pauseTracking() }

        @JavascriptInterface
        fun resumeTracking(missionTime: String?) = onMain {
            // A missing or non-numeric string such as "" or "abc" becomes null.
            viewModel.locationManager?.resumeTracking(missionTime?.toDoubleOrNull())
        }

        @JavascriptInterface
        fun stopTracking() = onMain { viewModel.locationManager?.stopTracking() }

        @JavascriptInterface
        fun playEndTTS() = onMain { viewModel.locationManager?.playEndTTS() }

        @JavascriptInterface
        fun getCurrentLocation(callback: String) = onMain {
            viewModel.currentLocationCallback.value = callback
            viewModel.requestCurrentLocation.value = true
        }

        @JavascriptInterface
        fun setKeyValue(key: String, value: String) = PreferenceUtils.setWebKeyValue(this@MainActivity, key, value)

        @JavascriptInterface
        fun getKeyValue(key: String): String = PreferenceUtils.getWebKeyValue(this@MainActivity, key)

        @JavascriptInterface
        fun showToast(message: String, top: Boolean) = onMain {
            ToastUtils.showCustomToast(this@MainActivity, message, top = top)
        }

        @JavascriptInterface
        fun getPushToken(callback: String) = onMain {
            // The error argument is ignored; a null token is still answered, with an empty string.
            FcmMessagingService.getPushToken(this@MainActivity) { token, _ ->
                webViewHandler.getTopWebView().evaluateJavascript("$callback(${JSONObject.quote(token ?: "")})", null)
            }
        }

        @JavascriptInterface
        fun scheduleHealthSync() = HealthKitBackgroundSyncWorker.schedulePeriodicWork(this@MainActivity)

        @JavascriptInterface
        fun runHealthSync() = HealthKitBackgroundSyncWorker.runImmediateSync(this@MainActivity)

        @JavascriptInterface
        fun cancelHealthSync() = HealthKitBackgroundSyncWorker.cancelWork(this@MainActivity)
    }
}
