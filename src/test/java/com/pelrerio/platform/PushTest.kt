/*
 * Sends data messages to the Firebase messaging service and inspects the notification each one
 * posts. The notification's content intent opens MainActivity with a push_url extra. Tests start
 * or update the activity with that intent, then check when the WebView loads the page and when the
 * view model clears the pending URL. The push token is read through the service's static accessor.
 * tearDown clears the static token and drains the main looper so neither leaks into later tests.
 */
package com.pelrerio.platform

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.pelrerio.platform.manager.LocationManager
import com.pelrerio.platform.viewmodel.MainViewModel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = ApplicationProvider.getApplicationContext<PelreRioApp>()
    /**
     * Created once per test instance and shared by the helpers below.
     */
    private val service = Robolectric.buildService(FcmMessagingService::class.java).create().get()
    private val home = "https://m.stg.webapp.example"

    @After
    fun tearDown() {
        // Static, so a token set here would otherwise be seen by the next test.
        FcmMessagingService.pushToken = null
        // A main-looper task dropped at the test's end would leave Compose's UI dispatcher stuck for later tests.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Receives a push and returns the notification it added; the shadow's list is not in posting order. */
    private fun notify(vararg data: Pair<String, String>): Notification {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val before = manager.allNotifications
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        // Compares by identity to find the one notification this push added; single() fails if
        // there is none or more than one. Every notification must use the same channel.
        return manager.allNotifications.single { posted -> before.none { it === posted } }
            .also { assertEquals("PELRERIO", it.channelId) }
    }

    /** The intent a tap on the push's notification starts. */
    private fun push(vararg data: Pair<String, String>): Intent = shadowOf(notify(*data).contentIntent).savedIntent

    /**
     * Runs 200 ms of main-looper work, then looks up the WebView in the controller's current
     * activity.
     */
    private fun settle(c: ActivityController<MainActivity>): WebView {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return findView<WebView>(c.get().window.decorView)!!
    }

    /**
     * Finishing the home URL is what releases a push URL that is waiting for home to load.
     */
    private fun homeLoaded(c: ActivityController<MainActivity>) = settle(c).let { shadowOf(it).webViewClient.onPageFinished(it, home) }

    /**
     * Returns null unless the callback has run by the time getPushToken returns.
     */
    private fun token(): String? { var t: String? = null; FcmMessagingService.getPushToken(app) { v, _ -> t = v }; return t }

    private fun model(c: ActivityController<MainActivity>) = ViewModelProvider(c.get())[MainViewModel::class.java]

    @Test
    fun tappedPushOpensItsPageOnceHomeHasLoaded() {
        // The url parameter is percent-encoded; decoding it gives /notice?id=3.
        val notification = notify("title" to "Hi", "body" to "New notice", "click_action" to "pelrerio-stg://open?url=%2Fnotice%3Fid%3D3")
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("New notice", notification.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val c = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertEquals("/notice?id=3", model(c).pushUrl.value)
        // The push path is held in the view model while the first load is still the home URL.
        assertEquals(home, shadowOf(settle(c)).lastLoadedUrl)

        homeLoaded(c)
        // Once home has finished, the path is loaded under the service's web base and the pending
        // URL is cleared.
        assertEquals("https://m.stg.platform.example/notice?id=3", shadowOf(settle(c)).lastLoadedUrl)
        assertNull(model(c).pushUrl.value)

        // With home already loaded, an absolute push_url delivered through onNewIntent is loaded
        // at once.
        c.newIntent(Intent(tap).putExtra("push_url", "https://other.example/a"))
        assertEquals("https://other.example/a", shadowOf(settle(c)).lastLoadedUrl)
    }

    @Test
    fun pushIsDroppedWhileWorkoutIsTrackedOrPaused() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        homeLoaded(c)
        val manager = model(c).locationManager!!
        for (busy in listOf({ manager.startTracking(5.0, null, "RUN", null, null, null, null, null, null) },
                            { manager.stopTracking(); LocationManager.notifyAutoPause() })) {
            busy()
            c.newIntent(push("click_action" to "pelrerio-stg://open?url=/event"))
            // The URL is still recorded, then dropped after the settle without being loaded.
            assertEquals("/event", model(c).pushUrl.value)
            assertEquals(home, shadowOf(settle(c)).lastLoadedUrl)
            assertNull(model(c).pushUrl.value)
        }
    }

    @Test
    fun onlyTheAppSchemeGivesPushUrl() {
        // The clickAction key is read as well as click_action.
        assertEquals("/a", push("clickAction" to "pelrerio-stg://open?url=/a").getStringExtra("push_url"))
        // Any scheme other than the app's gives an empty push_url, not a missing one.
        assertEquals("", push("click_action" to "https://open?url=/a").getStringExtra("push_url"))
    }

    @Test
    fun eachNotificationKeepsItsOwnPage() {
        val older = notify("click_action" to "pelrerio-stg://open?url=/first").contentIntent
        val newer = notify("click_action" to "pelrerio-stg://open?url=/second").contentIntent
        // The second notification does not overwrite the extras of the first one's intent.
        assertEquals("/first", shadowOf(older).savedIntent.getStringExtra("push_url"))
        assertEquals("/second", shadowOf(newer).savedIntent.getStringExtra("push_url"))
    }

    @Test
    fun pushTokenComesFromMemoryThenFromStore() {
        service.onNewToken("token-1")
        // onNewToken fills both memory and the store; memory is read first, and once it is cleared
        // the stored token is returned.
        assertEquals("token-1", token())
        FcmMessagingService.pushToken = "token-2"
        assertEquals("token-2", token())
        FcmMessagingService.pushToken = null
        assertEquals("token-1", token())
    }
}
