/*
 * Runs workout tracking end to end under Robolectric: a real MainActivity loads its WebView, and
 * the test calls the page's "Android" JavaScript interface to start, pause, resume and stop
 * tracking. pump hands the service intents the app sends to a single LocationForegroundService
 * built by the test. move feeds GPS fixes through the shadow LocationManager while advancing the
 * main looper one second at a time. Results are read back from LocationDataDBHelper, the
 * notifications, the JavaScript last evaluated in the WebView, and two lists filled from
 * PelreRioApp's gpsDataFlow and appForegroundFlow. Each test starts with memberNo "7" and location
 * and wake-lock permission granted; tearDown destroys the service and activity and cancels the
 * collecting scope.
 */
package com.pelrerio.platform

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.WAKE_LOCK
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.platform.database.LocationDataDBHelper
import com.pelrerio.platform.service.LocationAlarmReceiver
import com.pelrerio.platform.service.LocationForegroundService
import com.pelrerio.platform.utils.PreferenceUtils
import com.pelrerio.platform.viewmodel.MainViewModel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.util.DataSource
import stubserver.StubServers

// The service reads System.currentTimeMillis(); instrumented, it follows the main looper's clock.
@Config(instrumentedPackages = ["com.pelrerio.platform.service"])
@RunWith(RobolectricTestRunner::class)
class WorkoutTrackingTest {
    private val app = ApplicationProvider.getApplicationContext<PelreRioApp>()
    private val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager)
    private val db get() = LocationDataDBHelper.getInstance(app)
    /**
     * Built but not created here; setUp runs setup(), and tearDown takes it back down through
     * pause, stop and destroy.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var webView: WebView
    private lateinit var page: MainActivity.WebAppInterface
    /**
     * Looked up from the activity's MainViewModel on each use; !! fails the test if the view model
     * holds no manager.
     */
    private val manager get() = ViewModelProvider(activity.get())[MainViewModel::class.java].locationManager!!
    /**
     * Null until pump meets the first start intent; later intents reuse the same controller, as
     * Android keeps one instance of a running service.
     */
    private var service: ServiceController<LocationForegroundService>? = null
    /**
     * Raised before every startCommand, so each delivery gets a new start id.
     */
    private var startId = 0
    /**
     * Latitude of the next fix; move raises it so each fix lies north of the one before.
     */
    private var lat = 37.5
    /**
     * Unconfined resumes each collector on whichever thread emits, so a value lands in its list as
     * soon as it is sent.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    /**
     * Declared after scope, which collect uses, so collecting starts while the test object is
     * built and before setUp runs.
     */
    private val gpsJson = collect(PelreRioApp.gpsDataFlow)
    private val statuses = collect(PelreRioApp.appForegroundFlow)

    @Before
    fun setUp() {
        // Granted before the activity is set up and before any start, so the location and
        // wake-lock calls find the permissions in place.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, WAKE_LOCK)
        // A non-empty memberNo is what lets fixes be sent and stored; fixWithoutMemberNoIsDropped
        // clears it to check the opposite.
        PreferenceUtils.setWebKeyValue(app, "memberNo", "7")
        activity.setup()
        webView = findView<WebView>(activity.get().window.decorView)!!
        // The object the page reaches as window.Android; the tests call its methods directly
        // rather than through JavaScript.
        page = shadowOf(webView).getJavascriptInterface("Android") as MainActivity.WebAppInterface
    }

    @After
    fun tearDown() {
        // The null check covers tests where no service was ever started or where a stop already
        // destroyed it.
        service?.destroy()
        activity.pause().stop().destroy()
        scope.cancel()
    }

    @Test
    fun pageStartsWorkoutAndGetsGpsJsonWhileFixesAreStored() {
        // Extra fields are appended inside the JSON object, so more begins with a comma.
        start("EX1", ""","weight":70""")
        assertEquals("오프아웃", shadowOf(service!!.get()).lastForegroundNotification.extras.getString("android.title"))

        // Each step moves the fix 3 / 111,000 of a degree north, about 3 m, so five fixes span
        // about 12 m; the page's distance is checked within 10..13.
        move(5)
        val gps = JSONObject(lastPageCall("receiveGpsData"))
        assertEquals("EX1", gps.getString("exerciseNo"))
        // One second per step of the looper clock, which the instrumented service reads.
        assertEquals(5, gps.getInt("totalDuration"))
        assertTrue(gps.getInt("totalDistance") in 10..13)
        assertTrue(gps.getDouble("averagePace") > 0 && gps.getInt("cadence") > 0)
        assertTrue(db.getLocationData("EX1").size >= 5)
        assertTrue("EX1" in db.getAllExerciseNumbers())
        val shown = app.getSystemService(NotificationManager::class.java).activeNotifications.single { it.id == 1002 }
        assertTrue(shown.notification.extras.getString("android.text")!!.contains("거리 11 m"))
        assertTrue(db.deleteLocationData("EX1"))
        assertEquals(0, db.getLocationData("EX1").size)
    }

    @Test
    fun sameParametersKeepTheWorkoutChangedOnesRestartIt() {
        start("EX2")
        move(4)
        // The same start JSON keeps the running workout, so distance keeps growing from the first
        // four steps instead of starting over.
        start("EX2")
        move(1)
        assertTrue(JSONObject(gpsJson.last()).getInt("totalDistance") >= 11)

        start("EX3")
        move(1)
        val gps = JSONObject(gpsJson.last())
        assertEquals("EX3", gps.getString("exerciseNo"))
        // A different exerciseNo restarts tracking, so EX3's distance begins at 0 while its fixes
        // are still stored.
        assertEquals(0, gps.getInt("totalDistance"))
        assertTrue(db.getLocationData("EX3").isNotEmpty())
    }

    @Test
    fun manualAndAutomaticPauseAndResume() {
        start("EX4", ""","missionTime":600""")
        move(2)
        page.pauseTracking()
        pump()
        val rows = db.getLocationData("EX4").size
        // Fixes during a manual pause neither resume tracking nor add rows.
        move(3)
        assertTrue(manager.isPaused)
        assertEquals(rows, db.getLocationData("EX4").size)

        page.resumeTracking("300")
        pump()
        move(1)
        assertFalse(manager.isPaused)
        // resumeTracking("300") leaves 300 s, and one one-second step later the page is sent 299.
        assertEquals(299, JSONObject(gpsJson.last()).getInt("remainTime"))

        // Five steps at 0.1 m/s count as standing still, so tracking pauses itself; the
        // normal-speed steps that follow resume it.
        move(5, speed = 0.1f)
        assertTrue(manager.isPaused)
        assertEquals("""{"status":"paused"}""", statuses.last())
        move(4)
        assertFalse(manager.isPaused)
        assertEquals("""{"status":"ing"}""", statuses.last())
    }

    @Test
    fun fixWithoutMemberNoIsDropped() {
        PreferenceUtils.setWebKeyValue(app, "memberNo", "")
        start("EX5")
        move(3)
        // With an empty memberNo, fixes reach neither the page nor the database.
        assertTrue(gpsJson.isEmpty())
        assertEquals(0, db.getLocationData("EX5").size)
    }

    @Test
    fun withoutAFixTheAlarmAsksTheServiceToSendAgain() {
        start("EX6")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // Starting schedules an alarm whose PendingIntent is aimed at LocationAlarmReceiver.
        assertEquals(ComponentName(app, LocationAlarmReceiver::class.java), shadowOf(alarm.operation).savedIntent.component)

        locations.setLastKnownLocation(GPS_PROVIDER, fix(0f))
        // No fix has been simulated, so firing the alarm makes the service store the last known
        // location as exactly one row.
        alarms.fireAlarm(alarm)
        pump()
        assertEquals(1, db.getLocationData("EX6").size)
    }

    @Test
    fun ttsIsFetchedAndPlayedAndAMissingTokenStopsTheChain() {
        // StubServers answers the TTS calls over HTTPS, which is why this test waits in real time.
        StubServers.start()
        PreferenceUtils.setWebKeyValue(app, "refreshToken", "refresh-1")
        val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
        // Records every MediaPlayer the app creates and gives any data source a 60 s length with
        // no preparation delay.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }

        start("EX7")
        move(1)
        waitFor { players.lastOrNull()?.state == ShadowMediaPlayer.State.STARTED }
        val played = StubServers.stored("tts").last { it.name.endsWith("START_DEFAULT.wav") }
        // The player's source URL is built from the TTS path and the name of the file the server
        // stored.
        assertEquals(DataSource.toDataSource("https://fa.stg.service.example/tts/${played.name}"), players.last().dataSource)

        page.playEndTTS()
        pump()
        waitFor { players.size == 2 && players[1].state == ShadowMediaPlayer.State.STARTED }
        assertTrue(StubServers.stored("tts").last().name.endsWith("END.wav"))

        // Without a refresh token the pause announcement is not fetched, so no third player
        // appears.
        PreferenceUtils.setWebKeyValue(app, "refreshToken", "")
        page.pauseTracking()
        pump()
        assertEquals(2, players.size)
        page.stopTracking()
        pump()
        // Stopping releases the end announcement's player, leaving it in state END.
        assertEquals(ShadowMediaPlayer.State.END, players[1].state)
    }

    @Test
    fun returningToForegroundSyncsRunningThenPausedState() {
        start("EX8")
        move(2)
        val sent = gpsJson.size
        backAndForth()
        // Coming back to the foreground while running reports "ing" and sends the page exactly one
        // more GPS JSON.
        assertEquals("""{"status":"ing"}""", statuses.last())
        assertEquals(sent + 1, gpsJson.size)

        page.pauseTracking()
        pump()
        backAndForth()
        // While paused, coming back reports "paused" and sends no GPS JSON.
        assertEquals("""{"status":"paused"}""", statuses.last())
        assertEquals(sent + 1, gpsJson.size)
    }

    @Test
    fun stopReleasesTrackingTimerWakeLockAndCompass() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // An accelerometer is added so the service has a sensor to register itself on.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        start("EX9")
        move(2)
        val running = service!!.get()
        assertTrue(sensors.hasListener(running) && ShadowPowerManager.getLatestWakeLock().isHeld)

        page.stopTracking()
        pump()
        assertFalse(manager.trackingStatus)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertFalse(sensors.hasListener(running))
        assertTrue(locations.getLocationUpdateListeners(GPS_PROVIDER).isEmpty())
        // After stop, further fixes add no rows.
        val rows = db.getLocationData("EX9").size
        move(2)
        assertEquals(rows, db.getLocationData("EX9").size)
    }

    private fun start(exerciseNo: String, more: String = "") {
        page.startTracking("""{"cycle":1,"exerciseNo":"$exerciseNo","exerciseType":"exercise","workoutType":"running"$more}""")
        pump()
    }

    /** Delivers the service intents the app sent, as Android would, to the one service. */
    private fun pump() {
        // Runs queued main-looper work first, so intents sent from coroutines are queued before
        // they are read.
        idle()
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            // create() runs only when no service exists; every later intent goes to the same
            // controller.
            val s = service ?: Robolectric.buildService(LocationForegroundService::class.java).create().also { service = it }
            s.withIntent(intent).startCommand(0, ++startId)
        }
        // A stop request destroys the service and forgets it, so the next start intent builds a
        // new one.
        if (shadowApp.nextStoppedService != null) service?.destroy().also { service = null }
        idle()
    }

    private fun backAndForth() {
        // Sends the activity to the background and back, which the app reports through
        // appForegroundFlow.
        activity.pause().stop().restart().resume()
        pump()
    }

    private fun fix(speed: Float) = Location(GPS_PROVIDER).apply {
        latitude = lat; longitude = 127.0; accuracy = 5f; this.speed = speed
        // elapsedRealtimeNanos follows the looper clock, so fixes are timed as the test advances
        // it.
        altitude = 30.0; verticalAccuracyMeters = 5f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** [seconds] one-second steps, each after a fix [speed] m/s further north. */
    private fun move(seconds: Int, speed: Float = 3f) = repeat(seconds) {
        // One degree of latitude is about 111 km, so speed / 111,000 degrees moves the fix about
        // speed metres.
        lat += speed / 111_000.0
        locations.simulateLocation(fix(speed))
        // Advancing the clock one second after each fix lets the service's per-second work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        idle()
    }

    /** Runs the main looper until the coroutines sending to the page have come through. */
    private fun idle() = repeat(5) {
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleeps give other threads time to post their work back to the main looper
        // before the next idle.
        Thread.sleep(30)
    }

    /** Advances the clock in small steps until [done], for up to 20 s of real time (HTTPS calls). */
    private fun waitFor(done: () -> Boolean) {
        // 20 s in nanoseconds.
        val end = System.nanoTime() + 20_000_000_000
        while (!done() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        assertTrue("timed out", done())
    }

    private fun collect(flow: Flow<String>) = CopyOnWriteArrayList<String>().also { list ->
        scope.launch { flow.collect { list += it } }
    }

    private fun lastPageCall(function: String): String {
        val js = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("$function("))
        // The argument is wrapped as the value of a JSON object, so getString returns its JSON
        // text whether it was a quoted string or a bare object.
        return JSONObject("{\"v\":${js.substring(function.length + 1, js.length - 1)}}").getString("v")
    }
}
