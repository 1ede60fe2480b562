package com.pelrerio.platform

import android.os.Looper
import android.webkit.WebView
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherShowsSplashOverWebViewLoadingTheServiceUrl() {
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is PelreRioApp)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val webView = findView<WebView>(activity.window.decorView)!!
        assertEquals("https://m.stg.webapp.example", shadowOf(webView).lastLoadedUrl)
        assertNotNull("splash shows", findView<ImageView>(activity.window.decorView))
    }

    @Test
    fun splashGoesOnceGifHasPlayedAndFiveSecondsPassed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        // Glide decodes on its own threads and MainScreen's delay() runs on real time, so the real
        // clock and the looper's clock move on together.
        fun pass(seconds: Int) = repeat(seconds * 10) { Thread.sleep(100); looper.idleFor(Duration.ofMillis(100)) }
        pass(1)
        val splash = findView<ImageView>(activity.window.decorView)!!
        // Robolectric's window manager never reports the window visible to the views, as a device
        // does once the window shows; the GIF starts playing only then.
        splash.drawable.setVisible(true, false)
        pass(3)
        assertNotNull("still shown before 5 s", findView<ImageView>(activity.window.decorView))
        pass(2)
        assertNull("gone after the GIF and 5 s", findView<ImageView>(activity.window.decorView))
    }
}
