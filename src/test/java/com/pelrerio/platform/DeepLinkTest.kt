package com.pelrerio.platform

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult
import com.appsflyer.internal.AFa1eSDK
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeepLinkTest.ShadowAppsFlyer::class])
class DeepLinkTest {
    private val link = Intent(Intent.ACTION_VIEW, Uri.parse("pelrerio-stg://open?deep_link_value=%252Fevent%253Fid%253D7"))
    private lateinit var activity: MainActivity

    private fun start(intent: Intent, activityClass: Class<out MainActivity> = MainActivity::class.java) {
        activity = Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    private fun settle(): WebView {
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        return findView<WebView>(activity.window.decorView)!!
    }

    /**
     * The SDK reads a started activity's link itself only in the first test of a sandbox (its singleton keeps
     * that test's Application); this hands the link to it through its public API, as that hook does.
     */
    private fun sdkSees(intent: Intent) = AppsFlyerLib.getInstance().performOnDeepLinking(intent, activity)

    @Test
    fun foundDeepLinkOpensItsDecodedPage() {
        // Started as a tapped link is: from the activity the package manager resolves for it.
        val resolved = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(link, 0).single()
        start(Intent(link).setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name),
            Class.forName(resolved.activityInfo.name).asSubclass(MainActivity::class.java))
        settle().let { shadowOf(it).webViewClient.onPageFinished(it, "https://m.stg.webapp.example") }
        sdkSees(link)
        assertEquals("https://m.stg.platform.example/event?id=7", shadowOf(settle()).lastLoadedUrl)
    }

    @Test
    fun notFoundAndErrorEmitNothing() {
        start(Intent())
        val emitted = CopyOnWriteArrayList<String>()
        val collector = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
            PelreRioApp.deepLinkFlow.collect { emitted += it }
        }
        // Offline the SDK gives ERROR only at a sandbox's first start (its deferred-link check fails), so both
        // go to the app's listener straight, built by DeepLinkResult's public constructor: no link and no
        // error is NOT_FOUND, an error is ERROR.
        ShadowAppsFlyer.listener!!.onDeepLinking(DeepLinkResult(null, null))
        ShadowAppsFlyer.listener!!.onDeepLinking(DeepLinkResult(null, DeepLinkResult.Error.NETWORK))
        sdkSees(link)
        settle()
        collector.cancel()
        assertEquals(listOf("/event?id=7"), emitted)
    }

    /** Keeps the listener the app subscribes through AppsFlyerLib's public API, and subscribes it. */
    @Implements(AFa1eSDK::class)
    class ShadowAppsFlyer {
        @RealObject private lateinit var real: AFa1eSDK

        @Implementation
        fun subscribeForDeepLink(l: DeepLinkListener) {
            listener = l
            reflector(Sdk::class.java, real).subscribeForDeepLink(l)
        }

        @ForType(AFa1eSDK::class)
        interface Sdk { @Direct fun subscribeForDeepLink(l: DeepLinkListener) }

        companion object { var listener: DeepLinkListener? = null }
    }
}
