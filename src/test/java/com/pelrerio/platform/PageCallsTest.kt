/*
 * Runs the activity's page bridge under Robolectric and checks what each call reports back to the
 * page as evaluated JavaScript. Every test calls start() first: it starts the stub servers, grants
 * the chosen permissions and builds a resumed MainActivity. The test then calls a bridge method
 * and answers the activity-result or permission launches that the shadow recorded. Finally it
 * reads the callback's JSON out of the last evaluated script. The location tests push fixes into
 * the shadow LocationManager and advance the paused main looper to reach time limits.
 * resetStaticState runs before each test because the location helper and FileProvider keep static
 * state that would otherwise carry over.
 */
package com.pelrerio.platform

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.platform.manager.CurrentLocationHelper
import com.pelrerio.platform.utils.PreferenceUtils
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import stubserver.StubServers

@RunWith(RobolectricTestRunner::class)
class PageCallsTest {
    private val app = ApplicationProvider.getApplicationContext<PelreRioApp>()
    /**
     * The main looper is paused, so posted and delayed tasks run only when a test calls idle or
     * idleFor on this shadow.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var web: ShadowWebView
    /**
     * Built directly on the activity, so tests call bridge methods as plain Kotlin calls rather
     * than through JavaScript; the answers still reach the page through the activity's WebView.
     */
    private lateinit var page: MainActivity.WebAppInterface

    @Before
    fun resetStaticState() {
        // Both outlive the test (and the application directories) that filled them.
        CurrentLocationHelper.stopWarmup()
        // Setting these three static fields to null gives each test no client, no cached fix and
        // no waiting callback; a cached fix left by an earlier test would answer
        // getCurrentLocation at once.
        listOf("fusedLocationClient", "lastKnownLocation", "pendingCallback").forEach {
            // The receiver is null because the fields are static; isAccessible lets reflection
            // write them whatever their visibility.
            CurrentLocationHelper::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private fun start(vararg granted: String) {
        StubServers.start()
        // Permissions are granted before setup() so that checks made while the activity is created
        // already see them.
        shadowOf(app).grantPermissions(*granted)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Lets startup work posted to the main looper run before the WebView is looked up.
        settle()
        webView = findView<WebView>(activity.window.decorView)!!
        web = shadowOf(webView)
        page = activity.WebAppInterface()
    }

    /**
     * Advances simulated time by 100 ms and runs every main-looper task that falls due in that
     * window.
     */
    private fun settle() = looper.idleFor(Duration.ofMillis(100))

    /** The JSON the page's callback [name] got last, sent as a quoted JSON string; null if not called. */
    private fun answer(name: String): JSONObject? {
        // Only the last evaluated script counts, so if another script ran after the callback this
        // returns null. For onX("{\"success\":true}"), stripping gives the quoted literal;
        // wrapping it in [] lets JSONArray unescape it, and getString(0) yields the inner JSON
        // text.
        val js = web.lastEvaluatedJavascript?.takeIf { it.startsWith("$name(") } ?: return null
        return JSONObject(JSONArray("[" + js.removePrefix("$name(").removeSuffix(")") + "]").getString(0))
    }

    private fun await(name: String): JSONObject {
        // Polls up to 200 times with a real 25 ms sleep, about 5 s of wall time, for work that
        // finishes on another thread; idle() then runs whatever that work posted back to the main
        // looper.
        repeat(200) { answer(name)?.let { return it }; Thread.sleep(25); looper.idle() }
        error("$name not called")
    }

    /**
     * Each call consumes the oldest recorded launch, so two calls in a row return two different
     * launches.
     */
    private fun launched() = shadowOf(activity).nextStartedActivityForResult.intent

    private fun reply(intent: Intent, code: Int, data: Intent? = null) {
        // The shadow matches the result to the launcher that started this intent, then settle()
        // runs what the result posted.
        shadowOf(activity).receiveResult(intent, code, data)
        settle()
    }

    /** Answers the permission dialog the app opened last; returns the permissions it asked for. */
    private fun answerPermissions(grant: Boolean): List<String> {
        // A permission request is itself recorded as a launch for result, and it carries the
        // requested names in the request-permissions extra.
        val dialog = launched()
        val names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Grants in the shadow application as well, so later permission checks agree with the
        // dialog's answer.
        if (grant) shadowOf(app).grantPermissions(*names)
        // One result per requested name, all granted or all denied.
        val results = IntArray(names.size) { if (grant) PERMISSION_GRANTED else PERMISSION_DENIED }
        reply(dialog, RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        return names.toList()
    }

    /**
     * Each file holds its own name as content, so the bytes stored by the stub server show which
     * image was uploaded.
     */
    private fun image(name: String) = Uri.fromFile(File(app.cacheDir, name).apply { writeText(name) })

    private fun picked(vararg uris: Uri) =
        Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }

    /**
     * Keeps the order of the result array, so the assertions also check upload order.
     */
    private fun fileNames(json: JSONObject) = json.getJSONArray("result").let { a -> List(a.length()) { a.getJSONObject(it).getString("fileName") } }

    @Test
    fun galleryUpload_sendsThePickedImageToTheServerAndAnswersThePage() {
        start()
        page.requestGalleryUpload("onGallery")
        settle()
        val pick = launched()
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // A single pick comes back in the result's data, not in clipData.
        reply(pick, RESULT_OK, Intent().setData(image("walk.jpg")))

        val json = await("onGallery")
        assertTrue(json.getBoolean("success"))
        assertEquals("walk.jpg", json.getJSONObject("result").getString("fileName"))
        // last() picks the most recent upload stored by the stub server; its text equals the file
        // name written by image().
        assertEquals("walk.jpg", StubServers.stored("files").last().readText())
    }

    @Test
    fun galleryUpload_unreadableImageFails_cancelIsReported() {
        start()
        page.requestGalleryUpload("onFail")
        settle()
        // The file is never written, so reading the picked URI fails and the page gets the failure
        // message rather than a result.
        reply(launched(), RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.jpg"))))
        assertEquals("File upload fail", await("onFail").getString("message"))

        page.requestGalleryUpload("onCancel")
        settle()
        // A cancel with no data is reported with a reason field, which is a different answer shape
        // from a failure.
        reply(launched(), RESULT_CANCELED)
        assertEquals("userCancelled", await("onCancel").getString("reason"))
    }

    @Test
    fun cameraUpload_withPermission_uploadsThePhotoTaken() {
        start(CAMERA)
        page.requestCameraUpload("onCamera")
        settle()
        val shot = launched()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        // The app names the output URI itself; the test writes the photo bytes there, as a camera
        // app would.
        val output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(output)!!.use { it.write("photo".toByteArray()) }
        // No data intent is returned, so the upload has to read the URI the app chose before the
        // launch.
        reply(shot, RESULT_OK)

        assertTrue(await("onCamera").getBoolean("success"))
        assertEquals("photo", StubServers.stored("files").last().readText())
    }

    @Test
    fun cameraUpload_photoTakenWhileTheActivityIsRecreatedIsStillUploaded() {
        start(CAMERA)
        page.requestCameraUpload("onCamera")
        settle()
        // The whole record is kept because its requestCode is needed to deliver the result after
        // recreation.
        val shot = shadowOf(activity).nextStartedActivityForResult
        val output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(output)!!.use { it.write("rotated".toByteArray()) }
        // Recreation destroys the activity that launched the camera, so the pending callback and
        // output URI have to carry over to the new instance for the upload to happen.
        activity = controller.recreate().get()
        settle()
        // The answer is evaluated in the new activity's WebView, so the shadow has to be taken
        // from that one.
        web = shadowOf(findView<WebView>(activity.window.decorView)!!)
        // Delivers the result to the new registry under the original request code, as the system
        // would after a recreation; data is null.
        activity.activityResultRegistry.dispatchResult(shot.requestCode, RESULT_OK, null)

        assertTrue(await("onCamera").getBoolean("success"))
        assertEquals("rotated", StubServers.stored("files").last().readText())
    }

    @Test
    fun cameraUpload_withoutPermission_asks_deniedIsReported_grantedOpensTheCamera() {
        start()
        page.requestCameraUpload("onDenied")
        settle()
        // The flag is already stored while the permission dialog is still open.
        assertTrue(PreferenceUtils.hasRequestedCamera(app))
        assertEquals(listOf(CAMERA), answerPermissions(grant = false))
        assertEquals("permissionDenied", await("onDenied").getString("reason"))

        page.requestCameraUpload("onCamera")
        settle()
        // The permission is still missing, so the second call asks again; this time granting it
        // leads straight to the camera launch.
        answerPermissions(grant = true)
        val shot = launched()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        reply(shot, RESULT_CANCELED)
        assertEquals("userCancelled", await("onCamera").getString("reason"))
    }

    @Test
    fun multiGalleryUpload_photoPickerUploadsEveryPickedImage() {
        start()
        page.requestMultiGalleryUpload("onMulti", 3)
        settle()
        val pick = launched()
        // The photo picker action carries the page's maximum in EXTRA_PICK_IMAGES_MAX.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.action)
        assertEquals(3, pick.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        reply(pick, RESULT_OK, picked(image("a.jpg"), image("b.jpg")))

        assertEquals(listOf("a.jpg", "b.jpg"), fileNames(await("onMulti")))
    }

    @Test
    fun multiGalleryUpload_maximumOfOneKeepsTheFirst_failureAndCancelAreReported() {
        start()
        page.requestMultiGalleryUpload("onOne", 1)
        settle()
        // Two images come back although the limit is one; only the first is uploaded.
        reply(launched(), RESULT_OK, picked(image("first.jpg"), image("second.jpg")))
        assertEquals(listOf("first.jpg"), fileNames(await("onOne")))

        page.requestMultiGalleryUpload("onFail", 1)
        settle()
        // One unreadable image fails the whole request, with a message different from the single
        // upload's.
        reply(launched(), RESULT_OK, picked(Uri.fromFile(File(app.cacheDir, "gone.jpg"))))
        assertEquals("Multi file upload fail", await("onFail").getString("message"))

        page.requestMultiGalleryUpload("onCancel", 1)
        settle()
        reply(launched(), RESULT_CANCELED)
        assertEquals("userCancelled", await("onCancel").getString("reason"))
    }

    @Test
    fun fileInput_afterPermissionThePickedUrisGoToTheChooser() {
        start()
        // Collects every value passed to the callback, so the tests can check both what it got and
        // how many times it was called.
        val chosen = mutableListOf<Array<Uri>?>()
        // Params are null, so the chooser cannot depend on accept types or mode from the page.
        webView.webChromeClient!!.onShowFileChooser(webView, ValueCallback { chosen.add(it) }, null)
        assertEquals(listOf(READ_MEDIA_IMAGES), answerPermissions(grant = true))
        val uris = arrayOf(image("a.pdf"), image("b.pdf"))
        reply(launched(), RESULT_OK, picked(*uris))

        // single() also fails if the callback ran more than once.
        assertArrayEquals(uris, chosen.single())
    }

    @Test
    fun fileInput_refusedPermissionOrNothingPickedGivesNull() {
        start()
        val chosen = mutableListOf<Array<Uri>?>()
        webView.webChromeClient!!.onShowFileChooser(webView, ValueCallback { chosen.add(it) }, null)
        answerPermissions(grant = false)
        // A refusal answers null at once and opens no picker.
        assertEquals(listOf<Array<Uri>?>(null), chosen)

        // Granted directly, so the second chooser skips the dialog.
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES)
        webView.webChromeClient!!.onShowFileChooser(webView, ValueCallback { chosen.add(it) }, null)
        settle()
        reply(launched(), RESULT_CANCELED)
        // A cancel still answers the WebView callback, with null; WebView expects the callback to
        // be answered every time the chooser was shown.
        assertEquals(listOf<Array<Uri>?>(null, null), chosen)
    }

    private fun fix(latitude: Double, ageMs: Long = 0) {
        looper.idleFor(Duration.ofSeconds(1)) // the GPS provider passes at most one fix a second
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = 127.0
            accuracy = 5f
            // The age comes only from time, which is wall-clock time minus ageMs;
            // elapsedRealtimeNanos is always current.
            time = System.currentTimeMillis() - ageMs
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The shadow hands the fix to listeners registered for the GPS provider.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        settle()
    }

    @Test
    fun currentLocation_warmupAnswersAFixUnderTenSecondsOldAtOnce() {
        start(ACCESS_FINE_LOCATION)
        // With the permission granted at start, the helper's warmup is already listening, so this
        // fix is cached before the page asks.
        fix(37.51)
        page.getCurrentLocation("onLocation")
        settle()

        // answer() rather than await(): the reply is already there after one settle, with no
        // waiting.
        val json = answer("onLocation")!!
        assertTrue(json.getBoolean("success"))
        assertEquals(37.51, json.getDouble("latitude"), 1e-9)
    }

    @Test
    fun currentLocation_olderFixWaitsForTheNextOne_orAnErrorAfterTenSeconds() {
        start(ACCESS_FINE_LOCATION)
        // A 60-second-old cached fix is over the limit, so the call waits for the next fix instead
        // of answering.
        fix(37.0, ageMs = 60_000)
        page.getCurrentLocation("onNext")
        settle()
        assertNull(answer("onNext"))
        // This fix is 30 s old and is still accepted; the age check applies only to the cached
        // fix, not to a fix that arrives while a caller is waiting.
        fix(37.6, ageMs = 30_000)
        assertEquals(37.6, answer("onNext")!!.getDouble("latitude"), 1e-9)

        val waiting = mutableListOf<Double?>()
        // Two callers wait at the same time, and the single next fix answers both of them.
        repeat(2) { CurrentLocationHelper.getCurrentLocation(app) { location, _ -> waiting.add(location?.latitude) } }
        fix(37.7, ageMs = 30_000)
        assertEquals(listOf(37.7, 37.7), waiting)

        // The cached fix is now 30 s old, so this call waits; with 100 ms of settle plus 9.7 s
        // there is still no answer at 9.8 s, and the error arrives by 10.1 s.
        page.getCurrentLocation("onLate")
        settle()
        looper.idleFor(Duration.ofMillis(9_700))
        assertNull(answer("onLate"))
        looper.idleFor(Duration.ofMillis(300))
        assertEquals("위치 조회 시간 초과", answer("onLate")!!.getString("message"))
    }

    @Test
    fun currentLocation_permissionAsked_deniedAnswersError_grantedTakesOneFixWithoutWarmup() {
        start()
        page.getCurrentLocation("onDenied")
        settle()
        // Only fine location is asked for.
        assertEquals(listOf(ACCESS_FINE_LOCATION), answerPermissions(grant = false))
        assertEquals("permissionDenied", answer("onDenied")!!.getString("reason"))

        page.getCurrentLocation("onOnce")
        settle()
        answerPermissions(grant = true)
        // Granting leads to a wait for a fix, not an answer from the cache.
        assertNull(answer("onOnce"))
        fix(37.4)
        assertEquals(37.4, answer("onOnce")!!.getDouble("latitude"), 1e-9)
        fix(37.9)
        // A second fix changes nothing: the callback was answered once and no later script ran.
        assertEquals(37.4, answer("onOnce")!!.getDouble("latitude"), 1e-9)

        page.getCurrentLocation("onNoFix")
        settle()
        // Without warmup nothing was cached, so this call waits the full 10 s and times out.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals("위치 조회 시간 초과", answer("onNoFix")!!.getString("message"))
        fix(38.0)
        // A fix that arrives after the timeout does not answer the page a second time.
        assertEquals("위치 조회 시간 초과", answer("onNoFix")!!.getString("message"))
    }

    @Test
    fun keyValue_pageReadsBackWhatItStored() {
        start()
        page.setKeyValue("refreshToken", "r-1")
        assertEquals("r-1", page.getKeyValue("refreshToken"))
        // An unknown key reads back as an empty string, not null.
        assertEquals("", page.getKeyValue("unknown"))
    }

    @Test
    fun toast_showsAtTopOrBottomAndGoesAfterItsDuration() {
        start()
        val decor = activity.window.decorView as ViewGroup
        // singleOrNull is null both when no toast exists and when two exist, so the second
        // gravity() check also proves that the first toast was removed.
        fun toast() = List(decor.childCount) { decor.getChildAt(it) }.filterIsInstance<ComposeView>().singleOrNull()
        fun gravity() = (toast()!!.layoutParams as FrameLayout.LayoutParams).gravity

        page.showToast("저장했습니다", true)
        settle()
        // true puts the toast at the top.
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, gravity())
        page.showToast("다시 시도하세요", false)
        settle()
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, gravity())
        // By 3.3 s after the second toast (after a 100 ms settle) its duration has run out and the
        // view has been removed.
        looper.idleFor(Duration.ofMillis(3_300))
        assertNull(toast())
    }

    @Test
    fun pushToken_goesBackToThePage() {
        start()
        // onNewToken stores the token where getPushToken later reads it.
        Robolectric.setupService(FcmMessagingService::class.java).onNewToken("fcm-1")
        page.getPushToken("onToken")
        // The token is passed as a quoted JavaScript string, and the script is compared exactly.
        assertEquals("onToken(\"fcm-1\")", web.lastEvaluatedJavascript)
    }
}
