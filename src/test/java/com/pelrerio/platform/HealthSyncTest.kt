/*
 * Robolectric tests for health sync. One test checks the scheduling calls a page reaches through
 * the "Android" JavaScript interface. The others run HealthKitBackgroundSyncWorker directly
 * against the health store and StubServers, then inspect the zip it uploads. setUp gives every
 * test the same starting point: Asia/Seoul time, both read permissions, an empty store and stored
 * credentials. Tests seed workouts and steps as offsets from base, call sync, and read the newest
 * upload with uploaded. The anchor test depends on call order, because after each sync the
 * server's anchor decides what the next sync sends.
 */
package com.pelrerio.platform

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelrerio.platform.utils.PreferenceUtils
import com.pelrerio.platform.worker.HealthKitBackgroundSyncWorker
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.data.entries.ExerciseLocation
import com.samsung.android.sdk.health.data.data.entries.ExerciseSession
import com.samsung.android.sdk.health.data.data.entries.ExerciseSession.ExerciseType
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import java.time.Instant
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServers

@RunWith(RobolectricTestRunner::class)
class HealthSyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The tests fill granted and dataPoints directly; setUp clears both so one test's data does
     * not carry into the next.
     */
    private val store = HealthDataService.getStore(context)
    private val permissions = setOf(
        Permission.of(DataTypes.EXERCISE, AccessType.READ),
        Permission.of(DataTypes.EXERCISE_LOCATION, AccessType.READ)
    )
    /**
     * Saved because setUp changes the default zone for the whole process and tearDown must put it
     * back.
     */
    private val zone = TimeZone.getDefault()
    /**
     * Ten minutes back, cut to whole seconds. The latest offset used, 560 s, still ends 40 s
     * before now.
     */
    private val base = Instant.now().minusSeconds(600).truncatedTo(ChronoUnit.SECONDS)

    @Before
    fun setUp() {
        StubServers.start()
        // A phone in Korea: the worker reads on the local clock and converts with Asia/Seoul.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"))
        // This skips rather than fails just after midnight. At 00:05 Seoul time base would be
        // 23:55 of the previous day, and those workouts would not count as today's.
        assumeTrue("workouts of the last 10 minutes must be today's", LocalTime.now() > LocalTime.of(0, 11))
        store.granted.clear()
        store.granted += permissions
        store.dataPoints.clear()
        // Without a non-empty refresh token the worker uploads nothing, as the last test shows.
        // memberNo is echoed in the upload.
        PreferenceUtils.setWebKeyValue(context, "refreshToken", "refresh-token")
        PreferenceUtils.setWebKeyValue(context, "memberNo", "77")
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    private fun sync(anchorInData: Boolean = false) = runBlocking {
        // A fresh worker is built on every run, so nothing carries over between syncs except what
        // the store and the server hold.
        val worker = TestListenableWorkerBuilder<HealthKitBackgroundSyncWorker>(context).build()
        if (anchorInData) {
            // The anchor answered as {"data": {"anchor": ...}} instead of at the top level.
            val client = HealthKitBackgroundSyncWorker::class.java.getDeclaredField("httpClient").apply { isAccessible = true }
            client.set(worker, (client.get(worker) as OkHttpClient).newBuilder().addInterceptor { chain ->
                val response = chain.proceed(chain.request())
                // Only anchor replies are rewritten; every other response passes through
                // unchanged.
                if (!chain.request().url.encodedPath.endsWith("/anchor")) return@addInterceptor response
                // {"anchor":"u1"} becomes {"data":{"anchor":"u1"}}. The body was consumed by
                // string(), so a new one has to be built.
                val json = JSONObject(response.body!!.string()).let { it.put("data", JSONObject().put("anchor", it.remove("anchor"))) }
                response.newBuilder().body(json.toString().toResponseBody(response.body!!.contentType())).build()
            }.build())
        }
        worker.doWork()
    }

    private fun exercise(type: ExerciseType, from: Long, to: Long, route: List<ExerciseLocation>? = null): String {
        val (start, end) = base.plusSeconds(from) to base.plusSeconds(to)
        val session = ExerciseSession(type, start, end, distance = 1000f, route = route)
        val uid = UUID.randomUUID().toString()
        // The returned uid lets assertions match the uuid fields in the upload.
        store.dataPoints += HealthDataPoint(uid, DataTypes.EXERCISE, start, end, mapOf(DataType.ExerciseType.SESSIONS to listOf(session)))
        return uid
    }

    private fun steps(at: Long, count: Long) {
        store.dataPoints += HealthDataPoint(
            UUID.randomUUID().toString(), DataType.StepsType, base.plusSeconds(at), base.plusSeconds(at + 30),
            mapOf(DataType.StepsType.COUNT to count)
        )
    }

    /**
     * Longitude is fixed at 127.0, so only latitude and altitude change between points.
     */
    private fun point(at: Long, lat: Float, altitude: Float) = ExerciseLocation(base.plusSeconds(at), lat, 127.0f, altitude)

    /** The workouts of the newest zip the server received. */
    private fun uploaded(): Pair<JSONObject, JSONArray> =
        ZipInputStream(StubServers.stored("health").last().inputStream()).use { zip ->
            assertEquals("health_data.json", zip.nextEntry.name)
            val json = JSONObject(String(zip.readBytes()))
            // Parsing the text of "data" accepts it either as a JSON array or as a string holding
            // one.
            json to JSONArray(json.get("data").toString())
        }

    /**
     * This is a depth-first search that returns the first WebView found.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun pageCalls_scheduleOnePeriodicWork_runNow_cancelOnlyThePeriodic() {
        // The test WorkManager must exist before the activity can schedule anything.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = shadowOf(webView(activity.window.decorView)).getJavascriptInterface("Android") as MainActivity.WebAppInterface
        val workManager = WorkManager.getInstance(context)

        page.scheduleHealthSync()
        // The second call must not add work: single() fails if two entries exist.
        page.scheduleHealthSync()
        val periodic = workManager.getWorkInfosForUniqueWork("HealthKitBackgroundSync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, periodic.state)
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodic.periodicityInfo!!.repeatIntervalMillis)

        page.runHealthSync()
        page.cancelHealthSync()
        // Both requests carry the worker class name as a tag, so the one-off run is told apart
        // from the periodic one by id.
        val states = workManager.getWorkInfosByTag(HealthKitBackgroundSyncWorker::class.java.name).get()
            .associate { (if (it.id == periodic.id) "periodic" else "now") to it.state }
        // Cancelling touches only the unique periodic work; the run started earlier stays queued.
        assertEquals(mapOf("periodic" to WorkInfo.State.CANCELLED, "now" to WorkInfo.State.ENQUEUED), states)
    }

    @Test
    fun sync_uploadsTodaysWorkouts_andNextRunOnlyWhatFollowsTheAnchor() {
        // Latitude rises 0.001° per point, about 111 m each, so about 222 m at the third point.
        // Altitudes 10, 15, 12 give a minimum of 10, a maximum of 15 and a gain of 5, since the
        // drop back to 12 does not count.
        val walk = exercise(ExerciseType.WALKING, 0, 120, listOf(point(10, 37.5f, 10f), point(60, 37.501f, 15f), point(110, 37.502f, 12f)))
        // Steps at 10 s and 70 s fall inside the walk (0–120 s) and sum to 500. The sample at 150
        // s lies in the gap before the ride starts at 180 s, so the ride gets 0.
        steps(10, 300)
        steps(70, 200)
        steps(150, 999) // between the workouts
        val ride = exercise(ExerciseType.CYCLING, 180, 300)

        assertEquals(Result.success(), sync())
        val (json, workouts) = uploaded()
        assertEquals("77", json.getString("memberNo"))
        assertEquals(listOf(walk, ride), (0 until workouts.length()).map { workouts.getJSONObject(it).getString("uuid") })
        with(workouts.getJSONObject(0)) {
            // The assertion expects a WALKING session to be sent as "hiking".
            assertEquals("hiking", getString("workoutActivityType"))
            assertEquals(500, getInt("steps"))
            val route = getJSONArray("gpsData")
            assertEquals(3, route.length())
            assertEquals(222.0, route.getJSONObject(2).getDouble("cumulativeDistance"), 2.0)
            assertEquals(10.0, getDouble("minAltitude"), 0.0)
            assertEquals(15.0, getDouble("maxAltitude"), 0.0)
            assertEquals(5.0, getDouble("elevationGain"), 0.0)
        }
        with(workouts.getJSONObject(1)) {
            assertEquals("cycling", getString("workoutActivityType"))
            assertEquals(0, getInt("steps"))
            assertEquals(0, getJSONArray("gpsData").length())
        }

        // The server now answers the ride's uid as anchor: only what started after the ride goes up.
        val run = exercise(ExerciseType.RUNNING, 360, 480)
        // Only the run, starting at 360 s after the ride, may follow the anchor.
        assertEquals(Result.success(), sync())
        val (_, next) = uploaded()
        assertEquals(1, next.length())
        assertEquals(run, next.getJSONObject(0).getString("uuid"))
        assertEquals("running", next.getJSONObject(0).getString("workoutActivityType"))

        val hike = exercise(ExerciseType.HIKING, 500, 560)
        // The hike must still be the only workout sent when the anchor comes nested in data.
        assertEquals(Result.success(), sync(anchorInData = true))
        assertEquals(listOf(hike), uploaded().second.let { a -> List(a.length()) { a.getJSONObject(it).getString("uuid") } })
    }

    @Test
    fun sync_endsWithoutUpload_whenAPermissionOrTheRefreshTokenIsMissing() {
        exercise(ExerciseType.RUNNING, 0, 60)
        val uploads = StubServers.stored("health").size

        store.granted -= Permission.of(DataTypes.EXERCISE_LOCATION, AccessType.READ)
        // With a permission missing the worker still reports success, but nothing new may be
        // stored.
        assertEquals(Result.success(), sync())

        store.granted += permissions
        PreferenceUtils.setWebKeyValue(context, "refreshToken", "")
        assertEquals(Result.success(), sync())

        // The upload count taken before both runs must be unchanged.
        assertEquals(uploads, StubServers.stored("health").size)
    }
}
