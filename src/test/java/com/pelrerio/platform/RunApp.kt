package com.pelrerio.platform

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B -q test -Dtest=RunApp`), not a test: starts PelreRioApp and
 * MainActivity as Android does, runs the main looper for a few seconds (-Drun.seconds), prints
 * what the screen holds and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        repeat(System.getProperty("run.seconds", "3").toInt() * 10) {
            Thread.sleep(100)
            looper.idleFor(Duration.ofMillis(100))
        }
        val root = activity.window.decorView
        println("Application: ${activity.application.javaClass.name}")
        println("Activity: ${activity.javaClass.name}")
        println("WebView URL: ${find(root, WebView::class.java)?.let { shadowOf(it).lastLoadedUrl }}")
        println("Splash showing: ${find(root, ImageView::class.java) != null}")

        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath}")
    }

    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }
}
