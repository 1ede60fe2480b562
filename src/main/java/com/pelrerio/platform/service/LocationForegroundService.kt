/*
 * Runs workout tracking as a foreground service that survives in the background and dispatches
 * each start intent by its action. onCreate prepares the notification channel, wake lock, fused
 * location client, alarm manager and compass sensors, and publishes itself in the companion
 * `instance` field. onStartCommand handles TTS, pause, resume, WebView sync and periodic-send
 * actions, each returning early. Otherwise it reads workout parameters from the extras, restarts
 * tracking only if they differ from the stored ones, goes foreground, takes the wake lock and
 * starts tracking once. onDestroy undoes this in reverse: it stops tracking, the timer, the wake
 * lock, the compass and the media player, then clears `instance`.
 */
package com.pelrerio.platform.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.pelrerio.platform.MainActivity
import com.pelrerio.platform.R
import com.pelrerio.platform.database.LocationDataDBHelper
import com.pelrerio.platform.manager.LocationManager
import com.pelrerio.platform.utils.PreferenceUtils
import com.steadyseller.basic2.utils.Debug
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.Pair
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

// Foreground location-tracking service. Re-syncs the running state to the WebView after
// the app returns to the foreground and offers companion helpers that start, stop, pause
// and resume tracking.
/**
 * 위치 추적 Foreground Service
 *
 * Implements SensorEventListener itself, so setupCompassSensor registers this instance and
 * stopCompassSensor removes it from every sensor in one call.
 * Extends Service and implements SensorEventListener. Of the members here, currentWorkoutType and
 * httpClient are the state that the network methods share.
 */
class LocationForegroundService : Service(), SensorEventListener {
    // Core 서비스들
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Created by setupWakeLock in onCreate, acquired again on every plain start command, and
     * released in onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var handler: Handler? = null
    private var locationCallback: LocationCallback? = null
    private var alarmManager: AlarmManager? = null
    /**
     * Cancelled through alarmManager just before a parameter-change restart; the `?.let` skips the
     * cancel while it is still null.
     */
    private var pendingIntent: PendingIntent? = null
    private var sensorManager: SensorManager? = null
    private var magneticSensor: Sensor? = null
    private var accelerometerSensor: Sensor? = null

    /**
     * Starts at 1.0, but a start intent without EXTRA_CYCLE yields 5.0. So the first plain start
     * always counts as a parameter change, e.g. 1.0 != 5.0.
     */
    private var apiCallCycle = 1.0 // API 호출 주기 (초)

    private var currentExerciseNo: String? = null
    private var currentExerciseType: String? = null
    private var currentWorkoutType: String? = null
    private var challengeNo: String? = null
    /**
     * Null means the start intent carried no such extra, which stays distinct from an explicit 0.0
     * because onStartCommand checks hasExtra first.
     */
    private var missionTime: Double? = null
    private var missionValue: Double? = null

    // 사용자 정보
    private var userGender: String? = null
    /**
     * Like the mission values, these stay null unless the extra was present; a sent 0.0 is kept as
     * 0.0.
     */
    private var userWeight: Double? = null
    private var userHeight: Double? = null

    // 서비스 상태
    /**
     * Set to true only after startLocationTracking returns in onStartCommand and cleared in
     * onDestroy; it keeps repeated plain starts from starting tracking twice.
     */
    private var isServiceRunning = false
    private var isPaused = false
    /**
     * Written by the ACTION_PAUSE and ACTION_RESUME branches before they call the pause or resume
     * method.
     */
    private var isManualPause = false
    private var pauseStartTime = 0L
    private var totalPausedDuration = 0L
    private var exerciseStartTime = 0L

    private var periodicRunnable: Runnable? = null

    // 위치 / 운동 기록
    private var lastKnownLocation: Location? = null
    private var totalDistance = 0.0
    private var lastDistanceKm = 0
    private var maxSpeed = 0.0
    private var maxPace = 0.0
    private var previousAltitude: Double? = null
    private var totalAscent = 0.0
    private var averageAscent = 0.0
    private var locationHistory: MutableList<Location> = ArrayList()
    private var maxAltitude = Double.NEGATIVE_INFINITY
    /**
     * Each entry pairs a Location with a Long, and maxRecentDataCount below holds the limit value
     * 10.
     */
    private var recentLocationData: MutableList<Pair<Location, Long>> = ArrayList()
    private val maxRecentDataCount = 10

    // 자동 일시정지
    private var isAutoPauseEnabled = true
    private val autoPauseDuration = 3000L
    private val autoResumeDuration = 2000L
    private var lowSpeedStartTime: Long? = null
    private var highSpeedStartTime: Long? = null

    // 나침반 센서
    private var lastAccelerometerReading = FloatArray(3)
    private var lastMagnetometerReading = FloatArray(3)
    private var hasAccelerometerReading = false
    private var hasMagnetometerReading = false
    private var lastCompassHeading = -1.0f

    // TTS 미디어 플레이어
    private var mediaPlayer: MediaPlayer? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    private var hasPlayedStartTTS = false
    private var lastTTSTime = 0L
    private val ttsMinInterval = 60000L

    // HTTP Client
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * 서비스 생성
     */
    override fun onCreate() {
        super.onCreate()
        Debug.printLog("###", "🚀 LocationForegroundService onCreate() 시작")

        // Any exception from these steps is logged and swallowed, so onCreate still returns
        // normally. Fields assigned after the failing step, such as alarmManager or the compass
        // sensors, then stay null.
        try {
            // 서비스 인스턴스 등록
            instance = this

            createNotificationChannel()

            setupWakeLock()

            // Only obtained here; tracking itself starts later, from onStartCommand.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

            alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // 나침반 센서 설정
            setupCompassSensor()

            Debug.printLog("###", "🎉 LocationForegroundService onCreate() 완료")
        } catch (e: Exception) {
            Debug.printLog("###", "❌ LocationForegroundService onCreate() 실패: " + e.message)
            e.printStackTrace()
        }
    }

    /**
     * 서비스 시작
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Debug.printLog("###", "🚀 LocationForegroundService onStartCommand() 시작")
        Debug.printLog("###", "📨 Intent action: " + (if (intent != null) intent.action else "null"))

        // The action checks run in this order and each one returns START_STICKY right away. Action
        // requests therefore never call startForeground or acquire the wake lock. Only an intent
        // with no matching action, or a null intent, reaches the parameter path below.
        try {
            // 종료 TTS 재생 요청 처리
            if (intent != null && "ACTION_END_TTS" == intent.action) {
                Debug.printLog("###", "🔚 종료 TTS 재생 요청 받음")
                playEndTTS()
                return START_STICKY
            }

            // 오디오 테스트 요청 처리
            if (intent != null && "ACTION_TEST_TTS" == intent.action) {
                Debug.printLog("###", "🧪 TTS 오디오 테스트 요청 받음")
                val audioUrl = intent.getStringExtra("audioUrl")
                if (audioUrl != null && !audioUrl.isEmpty()) {
                    Debug.printLog("###", "🎵 테스트 오디오 URL: $audioUrl")
                    downloadAndPlayAudio(audioUrl)
                } else {
                    Debug.printLog("###", "❌ audioUrl이 null이거나 비어있습니다")
                }
                return START_STICKY
            }

            // 위치 추적 일시정지 요청 처리
            if (intent != null && "ACTION_PAUSE" == intent.action) {
                Debug.printLog("###", "⏸️ 위치 추적 일시정지 요청 받음 (수동)")
                isManualPause = true
                pauseLocationTracking(true)
                return START_STICKY
            }

            // 위치 추적 재개 요청 처리
            if (intent != null && "ACTION_RESUME" == intent.action) {
                Debug.printLog("###", "▶️ 위치 추적 재개 요청 받음 (수동)")
                isManualPause = false
                // This local shadows the field of the same name. It is null when the extra is
                // absent, so resumeLocationTracking can tell "not sent" from 0.0.
                val missionTime = if (intent.hasExtra(EXTRA_MISSION_TIME)) {
                    intent.getDoubleExtra(EXTRA_MISSION_TIME, 0.0)
                } else {
                    null
                }
                resumeLocationTracking(true, missionTime)
                return START_STICKY
            }

            // WebView 동기화 요청 처리 (포어그라운드 복귀 시)
            if (intent != null && "ACTION_SYNC_WEBVIEW" == intent.action) {
                Debug.printLog("###", "🔄 WebView 동기화 요청 받음 (포어그라운드 복귀)")
                syncCurrentStateToWebView()
                return START_STICKY
            }

            // 정기적 위치 전송 요청 처리
            if (intent != null && "com.pelrerio.platform.ACTION_SEND_LOCATION" == intent.action) {
                // Unlike the short action names above, this action is matched by its full
                // package-qualified string.
                Debug.printLog("###", "⏰ 정기적 위치 전송 요청 받음")
                handlePeriodicLocationSending()
                return START_STICKY
            }

            Debug.printLog("###", "🔄 일반 서비스 시작 요청 (isServiceRunning: $isServiceRunning)")

            // Intent extras 확인
            if (intent != null) {
                // Logs every extra key and value before anything is compared, so a bad start can
                // be traced from the log.
                Debug.printLog("###", "📥 Intent extras 확인:")
                val bundle = intent.getExtras()
                if (bundle != null) {
                    val extraKeys: MutableSet<String?> = bundle.keySet()
                    for (key in extraKeys) {
                        Debug.printLog("###", "   $key: ${bundle.get(key)}")
                    }
                } else {
                    Debug.printLog("###", "   Intent extras가 null입니다")
                }

                // 파라미터 업데이트
                val newCycle = intent.getDoubleExtra(EXTRA_CYCLE, 5.0)
                // String extras come back null when missing. Numeric extras use hasExtra so a
                // missing value becomes null rather than 0.0. Only the cycle falls back to a
                // default, 5.0.
                val newExerciseNo = intent.getStringExtra(EXTRA_EXERCISE_NO)
                val newExerciseType = intent.getStringExtra(EXTRA_EXERCISE_TYPE)
                val newMissionTime = if (intent.hasExtra(EXTRA_MISSION_TIME)) intent.getDoubleExtra(
                    EXTRA_MISSION_TIME,
                    0.0
                ) else null
                val newMissionValue = if (intent.hasExtra(EXTRA_MISSION_VALUE))
                    intent.getDoubleExtra(EXTRA_MISSION_VALUE, 0.0) else null
                val newChallengeNo = intent.getStringExtra(EXTRA_CHALLENGE_NO)
                val newWorkoutType = intent.getStringExtra(EXTRA_WORKOUT_TYPE)
                val newGender = intent.getStringExtra(EXTRA_GENDER)
                val newWeight = if (intent.hasExtra(EXTRA_WEIGHT)) intent.getDoubleExtra(
                    EXTRA_WEIGHT,
                    0.0
                ) else null
                val newHeight = if (intent.hasExtra(EXTRA_HEIGHT)) intent.getDoubleExtra(
                    EXTRA_HEIGHT,
                    0.0
                ) else null

                // These logs print the stored value next to the incoming one for each parameter;
                // absent numbers are shown as 0.
                Debug.printLog("###", "🔧 기존 파라미터:")
                Debug.printLog(
                    "###",
                    "   apiCallCycle: ${apiCallCycle}초 -> 새로운 값: ${newCycle}초"
                )
                Debug.printLog(
                    "###",
                    "   currentExerciseNo: '$currentExerciseNo' -> 새로운 값: '$newExerciseNo'"
                )
                Debug.printLog(
                    "###",
                    "   currentExerciseType: '$currentExerciseType' -> 새로운 값: '$newExerciseType'"
                )
                Debug.printLog(
                    "###",
                    "   missionTime: ${missionTime ?: 0}초 -> 새로운 값: ${newMissionTime ?: 0}초"
                )
                Debug.printLog(
                    "###",
                    "   missionValue: ${missionValue ?: 0}m -> 새로운 값: ${newMissionValue ?: 0}m"
                )
                Debug.printLog(
                    "###",
                    "   challengeNo: '$challengeNo' -> 새로운 값: '$newChallengeNo'"
                )
                Debug.printLog(
                    "###",
                    "   workoutType: '$currentWorkoutType' -> 새로운 값: '$newWorkoutType'"
                )
                Debug.printLog("###", "   gender: '$userGender' -> 새로운 값: '$newGender'")
                Debug.printLog(
                    "###",
                    "   weight: ${userWeight ?: 0}kg -> 새로운 값: ${newWeight ?: 0}kg"
                )
                Debug.printLog(
                    "###",
                    "   height: ${userHeight ?: 0}cm -> 새로운 값: ${newHeight ?: 0}cm"
                )

                // 파라미터가 변경된 경우에만 서비스 재시작
                val parametersChanged =
                    (apiCallCycle != newCycle || currentExerciseNo != newExerciseNo
                            || currentExerciseType != newExerciseType || missionTime != newMissionTime
                            || missionValue != newMissionValue || challengeNo != newChallengeNo
                            || currentWorkoutType != newWorkoutType || userGender != newGender
                            || userWeight != newWeight || userHeight != newHeight)

                // The test compares all ten values; nullable Doubles compare by value. A resent
                // intent with identical extras skips the restart, but a missing mission time that
                // was 30.0 before gives null != 30.0 and triggers it.
                if (parametersChanged) {
                    Debug.printLog("###", "⚡ 파라미터 변경 감지! 서비스 재시작")

                    // 새로운 파라미터 설정
                    apiCallCycle = newCycle
                    // All values are replaced together, including with nulls, so an omitted extra
                    // clears the earlier value.
                    currentExerciseNo = newExerciseNo
                    currentExerciseType = newExerciseType
                    this.missionTime = newMissionTime
                    this.missionValue = newMissionValue
                    challengeNo = newChallengeNo
                    currentWorkoutType = newWorkoutType
                    userGender = newGender
                    userWeight = newWeight
                    userHeight = newHeight

                    // If tracking has not started yet, the new values are only stored and the
                    // `!isServiceRunning` block below starts tracking. Otherwise the alarm and the
                    // timer are stopped and tracking is restarted so it picks up the new values,
                    // and isServiceRunning stays true.
                    if (isServiceRunning) {
                        Debug.printLog("###", "🔄 기존 알람 중지 후 새 주기로 재시작")
                        pendingIntent?.let { alarmManager?.cancel(it) }
                        stopHandlerBasedTimer()
                        stopLocationTracking()
                        startLocationTracking()
                    }
                } else {
                    Debug.printLog("###", "✅ 파라미터 변경 없음")
                }
            } else {
                Debug.printLog("###", "⚠️ Intent가 null입니다")
            }

            Debug.printLog("###", "🔔 Foreground 알림 시작 중...")
            // Foreground 서비스로 시작
            startForeground(NOTIFICATION_ID, createNotification())
            // startForeground runs on every plain start, even repeated ones, and reuses
            // NOTIFICATION_ID, so the same notification is replaced rather than stacked.
            Debug.printLog("###", "✅ Foreground 알림 시작 완료")

            Debug.printLog("###", "🔋 Wake Lock 획득 중...")
            // Wake Lock 획득
            acquireWakeLock()
            Debug.printLog("###", "✅ Wake Lock 획득 완료")

            // A second plain start with unchanged parameters ends here with only the foreground
            // notification and wake lock refreshed.
            if (!isServiceRunning) {
                Debug.printLog("###", "📍 위치 추적 시작 중...")
                // 위치 추적 시작
                startLocationTracking()
                isServiceRunning = true
                Debug.printLog("###", "✅ 위치 추적 시작 완료")
            } else {
                Debug.printLog("###", "ℹ️ 이미 위치 추적이 실행 중입니다")
            }

            Debug.printLog("###", "🎉 LocationForegroundService onStartCommand() 완료")
        } catch (e: Exception) {
            Debug.printLog(
                "###",
                "❌ LocationForegroundService onStartCommand() 실패: " + e.message
            )
            e.printStackTrace()
        }

        // START_STICKY is returned even after a caught exception, so the system may restart the
        // service with a null intent, which takes the "Intent가 null" path.
        return START_STICKY // 서비스가 종료되어도 다시 시작
    }

    /**
     * 서비스 종료
     */
    override fun onDestroy() {
        Debug.printLog("###", "🛑 LocationForegroundService 종료됨")

        // The flag is cleared before the cleanup calls, so a start command arriving afterwards
        // would begin tracking again from scratch.
        isServiceRunning = false
        stopLocationTracking()
        stopHandlerBasedTimer()
        releaseWakeLock()
        stopCompassSensor() // 나침반 센서 정리

        // MediaPlayer 리소스 정리
        if (mediaPlayer != null) {
            // stop is called only while playing, but release is always attempted. A failure is
            // logged and caught, so mediaPlayer is still nulled, `instance` is still cleared and
            // super.onDestroy still runs.
            try {
                if (mediaPlayer!!.isPlaying) {
                    Debug.printLog("###", "🎵 현재 재생 중인 TTS 중지")
                    mediaPlayer!!.stop()
                }
                mediaPlayer!!.release()
                Debug.printLog("###", "🎵 TTS MediaPlayer 리소스 정리 완료")
            } catch (e: Exception) {
                Debug.printLog("###", "❌ TTS MediaPlayer 정리 중 오류: " + e.message)
            }
            mediaPlayer = null
        }

        // 서비스 인스턴스 해제
        instance = null

        super.onDestroy()
    }

    /**
     * 알림 채널 생성
     */
    private fun createNotificationChannel() {
        // IMPORTANCE_LOW with no sound, vibration or badge keeps the persistent tracking
        // notification quiet. Android ignores importance changes when a channel with this id
        // already exists.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "위치 추적 서비스",
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = "백그라운드에서 위치 정보를 추적합니다"
        channel.setShowBadge(false)
        channel.enableVibration(false)
        channel.setSound(null, null)

        val notificationManager = getSystemService(
            NotificationManager::class.java
        )
        notificationManager.createNotificationChannel(channel)
    }

    /*
     * Tracks the device in a foreground service. It records GPS fixes, computes a compass heading,
     * holds an optional CPU wake lock and shows an ongoing workout notification. Fused-provider
     * callbacks drop coarse fixes and keep the newest one in lastKnownLocation. Accelerometer and
     * magnetometer events fill two buffers, and a heading is computed only once both have arrived.
     * Notification text depends on currentExerciseType first and then currentWorkoutType.
     * setupWakeLock must run before acquireWakeLock, and fusedLocationClient must be assigned before
     * startLocationTracking, because the request goes through a safe call and is skipped while the
     * client is null.
     */
    /**
     * 기본 알림 생성
     */
    private fun createNotification(): Notification {
        // 알림을 클릭하면 앱으로 복귀하도록 설정
        val mainIntent = Intent(this, MainActivity::class.java)
        // SINGLE_TOP reuses an existing MainActivity at the top of the stack instead of stacking a
        // new copy.
        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Request code 0 together with FLAG_UPDATE_CURRENT means this and
        // updateExerciseNotification share one PendingIntent slot. FLAG_IMMUTABLE is required on
        // Android 12 and later.
        val mainPendingIntent = PendingIntent.getActivity(
            this,
            0,
            mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 기본 알림 생성 (실제 업데이트는 updateExerciseNotification에서)
        return createExerciseNotification(
            durationSec = 0,
            totalDistanceMeters = 0,
            overallPace = 0.0,
            pendingIntent = mainPendingIntent
        )
    }
    /**
     * 운동 알림 생성
     */
    private fun createExerciseNotification(
        durationSec: Int,
        totalDistanceMeters: Int,
        overallPace: Double,
        pendingIntent: PendingIntent,
        realtimePace: Double = 0.0,
        totalAscent: Double = 0.0,
        averageSpeedKmh: Double = 0.0,
        remainTime: Int = 0,
    ): Notification {

        // Locale.ROOT keeps lowercasing independent of the device language, so "GPS" matches in
        // any locale.
        val isGPSMode = currentExerciseType?.lowercase(Locale.ROOT) == "gps"
        if (isGPSMode) {
            // GPS 모드: 남은 시간만 표시
            val remainingText = formatDuration(remainTime)
            // Early return: in GPS mode the duration, distance, pace, ascent and speed arguments
            // are all ignored.
            return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("오프아웃 챌린지")
                .setContentText("남은 시간 $remainingText")
                .setSmallIcon(R.drawable.ic_notification_pelrerio)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setStyle(
                    NotificationCompat.BigTextStyle().bigText("남은 시간: $remainingText")
                )
                .build()
        }

        // 시간과 거리 포맷팅
        val durationText = formatDuration(durationSec)
        val distanceText = formatDistance(totalDistanceMeters)



        // A pace of 0 or below renders as the dashed placeholder, so the initial notification
        // built by createNotification shows dashes.
        val paceFormatted = formatPace(overallPace)


        // 운동 종류별 텍스트 설정
        val (title, firstLabel,firstValue) = when (currentWorkoutType?.lowercase(Locale.ROOT)) {
            // Each Triple is (title, label, value). Hiking and trail both truncate ascent toward
            // zero, so 12.9 becomes "12m".
            WORKOUT_TYPE_RUNNING -> Triple("오프아웃", "페이스",paceFormatted)
            WORKOUT_TYPE_HIKING -> Triple("오프아웃", "누적고도","${totalAscent.toInt()}m")
            WORKOUT_TYPE_TRAIL -> Triple("오프아웃", "누적고도","${totalAscent.toInt()}m")
            // One decimal place, for example 18.25 becomes "18.2" or "18.3" depending on rounding.
            // No locale is passed, so the device locale picks the decimal separator.
            WORKOUT_TYPE_CYCLE -> Triple("오프아웃", "평균속도","${String.format("%.1f", averageSpeedKmh)}km/h")
            else -> Triple("오프아웃", "페이스",paceFormatted)
        }


        // The content text is the collapsed one-line form, and BigTextStyle supplies the same
        // three fields on separate lines when the notification is expanded.
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText("시간 $durationText | 거리 $distanceText | $firstLabel $firstValue")
            .setSmallIcon(R.drawable.ic_notification_pelrerio) // 오프아웃 로고
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText("시간: $durationText\n거리: $distanceText\n$firstLabel: $firstValue")
            )
            .build()
    }

    /**
     * 시간을 M:SS 또는 H:MM:SS 형식으로 포맷팅
     */
    private fun formatDuration(totalSeconds: Int): String {
        // Integer division. For example, 3725 s gives hours 1, minutes 2, seconds 5, which prints
        // "1:02:05", while 125 s prints "2:05".
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%d:%02d", minutes, seconds)
        }
    }

    /**
     * 거리를 미터 또는 킬로미터 형식으로 포맷팅
     */
    private fun formatDistance(distanceMeters: Int): String {
        // 1500 m prints "1.50 km" and 999 m prints "999 m", so the unit switches exactly at 1000.
        return if (distanceMeters >= 1000) {
            String.format("%.2f km", distanceMeters / 1000.0)
        } else {
            "${distanceMeters} m"
        }
    }
    
    /**
     * 페이스를 분'초" 형식으로 포맷팅
     */
    private fun formatPace(paceMinPerKm: Double): String {
        return if (paceMinPerKm > 0) {
            val minutes = paceMinPerKm.toInt()
            // The fraction is converted to seconds and truncated, so 5.5 becomes 5'30" and 5.999
            // becomes 5'59" rather than rounding up to 6'00".
            val seconds = ((paceMinPerKm - minutes) * 60).toInt()
            String.format("%d'%02d\"", minutes, seconds)
        } else {
            "--'--\""
        }
    }

    /**
     * 운동 정보로 알림 업데이트
     */
    private fun updateExerciseNotification(
        durationSec: Int,
        totalDistanceMeters: Int,
        overallPace: Double,
        realtimePace: Double = 0.0,
        totalAscent: Double = 0.0,
        averageSpeedKmh: Double = 0.0,
        remainTime: Int = 0,
    ) {
        // Any failure while building or posting the notification is only logged, so a bad update
        // never stops the service.
        try {
            // 알림을 클릭하면 앱으로 복귀하도록 설정
            val mainIntent = Intent(this, MainActivity::class.java)
            mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            val mainPendingIntent = PendingIntent.getActivity(
                this,
                0,
                mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notification = createExerciseNotification(
                durationSec = durationSec,
                totalDistanceMeters = totalDistanceMeters,
                overallPace = overallPace,
                pendingIntent = mainPendingIntent,
                realtimePace = realtimePace,
                totalAscent = totalAscent,
                averageSpeedKmh = averageSpeedKmh,
                remainTime = remainTime
            )

            val notificationManager = getSystemService(NotificationManager::class.java)
            // Reposting with the same id 1002 replaces the existing notification in place. This
            // refreshes the foreground notification only if the service started in the foreground
            // with that same id.
            notificationManager?.notify(
                NOTIFICATION_ID,
                notification
            )

        } catch (e: Exception) {
            Debug.printLog("###", "❌ Notification 업데이트 실패: ${e.message}")
        }
    }

    /**
     * Wake Lock 설정
     */
    private fun setupWakeLock() {
        try {
            // WAKE_LOCK 권한이 없으면 실행하지 않음
            if (checkSelfPermission(android.Manifest.permission.WAKE_LOCK) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Debug.printLog("###", "⚠️ WAKE_LOCK 권한이 없습니다")
                wakeLock = null
                return
            }
            
            // A partial wake lock keeps the CPU running while the screen is off, so location and
            // sensor callbacks keep arriving.
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "PelreRio::LocationWakeLock"
            )
            Debug.printLog("###", "🔋 Wake Lock 설정 완료")
        } catch (e: SecurityException) {
            Debug.printLog("###", "⚠️ Wake Lock 권한 없음: ${e.message}")
            wakeLock = null
        } catch (e: Exception) {
            Debug.printLog("###", "❌ Wake Lock 설정 실패: ${e.message}")
            wakeLock = null
        }
    }
    
    /**
     * Wake Lock 획득
     */
    private fun acquireWakeLock() {
        try {
            wakeLock?.let {
                if (!it.isHeld) {
                    // 10 × 60 × 1000 = 600000 ms, after which the system releases the lock by
                    // itself. The isHeld check stops repeated calls from stacking acquisitions.
                    it.acquire(10 * 60 * 1000L) // 10분 타임아웃
                    Debug.printLog("###", "🔋 Wake Lock 획득됨")
                }
            } ?: run {
                // wakeLock이 null인 경우에도 서비스는 정상 실행
                Debug.printLog("###", "⚠️ Wake Lock 없이 서비스 실행 (권한 없음)")
            }
        } catch (e: SecurityException) {
            Debug.printLog("###", "⚠️ Wake Lock 획득 실패 (권한): ${e.message}")
        } catch (e: Exception) {
            Debug.printLog("###", "❌ Wake Lock 획득 실패: ${e.message}")
        }
    }
    
    /**
     * Wake Lock 해제
     */
    private fun releaseWakeLock() {
        try {
            // The isHeld guard matters because calling release on a lock that has already timed
            // out throws.
            wakeLock?.let {
                if (it.isHeld) {
                    it.release()
                    Debug.printLog("###", "🔋 Wake Lock 해제됨")
                }
            }
        } catch (e: Exception) {
            Debug.printLog("###", "❌ Wake Lock 해제 실패: ${e.message}")
        }
    }
    
    /**
     * 나침반 센서 설정
     */
    private fun setupCompassSensor() {
        try {
            // Either sensor can be absent, and each one is registered on its own, so the heading
            // simply never updates unless both exist.
            sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            magneticSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            accelerometerSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            
            magneticSensor?.let {
                sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
                Debug.printLog("###", "✅ 자기장 센서 등록됨")
            } ?: run {
                Debug.printLog("###", "⚠️ 자기장 센서 없음")
            }
            
            accelerometerSensor?.let {
                sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
                Debug.printLog("###", "✅ 가속도 센서 등록됨")
            } ?: run {
                Debug.printLog("###", "⚠️ 가속도 센서 없음")
            }
        } catch (e: Exception) {
            Debug.printLog("###", "❌ 나침반 센서 설정 실패: ${e.message}")
        }
    }
    
    /**
     * 나침반 센서 중지
     */
    private fun stopCompassSensor() {
        try {
            sensorManager?.unregisterListener(this)
            Debug.printLog("###", "🧭 나침반 센서 중지됨")
        } catch (e: Exception) {
            Debug.printLog("###", "❌ 나침반 센서 중지 실패: ${e.message}")
        }
    }
    
    /**
     * 센서 데이터 콜백 (나침반)
     */
    override fun onSensorChanged(event: SensorEvent?) {
        // Only the most recent reading of each kind is kept, and every event after both have
        // arrived triggers a new heading.
        if (event == null) return
        
        when (event.sensor?.type) {
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event.values, 0, lastMagnetometerReading, 0, lastMagnetometerReading.size)
                hasMagnetometerReading = true
            }
            Sensor.TYPE_ACCELEROMETER -> {
                System.arraycopy(event.values, 0, lastAccelerometerReading, 0, lastAccelerometerReading.size)
                hasAccelerometerReading = true
            }
        }
        
        // Both flags stay true after their first readings, so later events reuse the other
        // sensor's last stored values.
        if (hasAccelerometerReading && hasMagnetometerReading) {
            updateCompassHeading()
        }
    }
    
    /**
     * 나침반 방향 업데이트
     */
    private fun updateCompassHeading() {
        val rotationMatrix = FloatArray(9)
        val orientation = FloatArray(3)
        
        // getRotationMatrix returns false when the readings are unusable, for example in free
        // fall. In that case lastCompassHeading keeps its previous value.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, lastAccelerometerReading, lastMagnetometerReading)) {
            SensorManager.getOrientation(rotationMatrix, orientation)
            
            // 라디안을 도로 변환
            val azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
            
            // 0-360도 범위로 정규화
            lastCompassHeading = if (azimuth < 0) azimuth + 360f else azimuth
            
            // 30도 단위에서만 로그 출력 (너무 자주 출력되지 않도록)
            if (lastCompassHeading.roundToInt() % 30 == 0) {
                // Logs only when the rounded heading is a multiple of 30. For example, 89.6 rounds
                // to 90 and is logged, while 91 is not.
                Debug.printLog("###", "🧭 나침반 방향: ${lastCompassHeading.roundToInt()}°")
            }
        }
    }
    
    /**
     * 위치 추적 시작
     */
    private fun startLocationTracking() {
        // Returns before building the request or callback, so locationCallback stays unchanged
        // when permission is missing.
        if (!hasLocationPermission()) {
            Debug.printLog("###", "❌ 위치 권한이 필요합니다")
            return
        }
        
        Debug.printLog("###", "🚀 Foreground Service에서 위치 추적 시작")
        
        // GPS 운동 지표 초기화
        initializeGPSMetrics()

        Debug.printLog("###", "📍 LocationRequest 설정: apiCallCycle=${apiCallCycle}초, intervalMs=1000ms")
        
        // Asks for high-accuracy fixes every 1000 ms.
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            1000L
        ).apply {
            // A minimum distance of 0 and a maximum delay of 0 deliver each fix right away, even
            // when the device is standing still.
            setMinUpdateDistanceMeters(0f) // 거리 조건 제거
            setMaxUpdateDelayMillis(0L) // 최대 지연 제거
            setWaitForAccurateLocation(false) // 정확한 위치 대기 안함
        }.build()
        
        val callback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                locationResult.lastLocation?.let { location ->
                    val horizontalAccuracy = if (location.hasAccuracy()) location.accuracy else -1f
                    // Accuracy 25.0 passes and 25.1 is dropped. A fix with no accuracy gets -1 and
                    // is always accepted.
                    if(horizontalAccuracy > 25){
                        Debug.printLog("###", "⚠️ 정확도 불충분으로 위치 데이터 무시 - horizontalAccuracy: ${horizontalAccuracy}m (25m 초과)")
                        return
                    }
                    // The newest accepted fix overwrites the previous one, and rejected fixes
                    // never change it.
                    lastKnownLocation = location
                    logLocationUpdate(location)
                    Debug.printLog("###", "📍 위치 업데이트됨, lastKnownLocation 저장 - horizontalAccuracy: ${horizontalAccuracy}m")
                }
            }
        }
        
        // The callback is kept in a field because removing updates from the fused client requires
        // the same callback instance.
        locationCallback = callback
        
        try {
            // Callbacks run on the main looper. Only a SecurityException is caught here, and the
            // timer setup after this call is skipped if the request throws.
            fusedLocationClient?.requestLocationUpdates(locationRequest, callback, android.os.Looper.getMainLooper())

            // 핸들러 기반 타이머 시작
            setupHandlerBasedTimer()

            Debug.printLog("###", "✅ Foreground Service 위치 추적 시작됨")
        } catch (e: SecurityException) {
            Debug.printLog("###", "❌ 위치 권한 오류: ${e.message}")
        }
    }

    /*
     * Turns incoming GPS fixes into workout metrics and drives a repeating location send while the
     * service runs. setupHandlerBasedTimer posts a self-rescheduling runnable on the main looper, and
     * each tick calls handlePeriodicLocationSending. That method either resends the cached
     * lastKnownLocation or asks the fused client for its last location. When that lookup cannot
     * produce a fix, a broadcast alarm to LocationAlarmReceiver is scheduled, exact where allowed and
     * inexact otherwise. initializeGPSMetrics must run before updateGPSMetrics is fed fixes, and
     * stopLocationTracking unregisters the callbacks and logs the summary from calculateGPSMetrics.
     */
    /**
     * Removes the update callback and cancels the stored alarm before the summary is logged.
     */
    private fun stopLocationTracking() {
        Debug.printLog("###", "🛑 Foreground Service 위치 추적 중지")

        // LocationCallback 제거
        locationCallback?.let { callback ->
            fusedLocationClient?.removeLocationUpdates(callback)
        }

        // AlarmManager 취소
        pendingIntent?.let { intent ->
            alarmManager?.cancel(intent)
        }

        // 운동 종료 시 GPS 메트릭 정보 출력
        if (exerciseStartTime != 0L) {
            // The summary is logged only if initializeGPSMetrics set a start time and the returned
            // map is non-empty.
            val finalMetrics = calculateGPSMetrics()
            if (finalMetrics.isNotEmpty()) {
                Debug.printLog("###", "📊 최종 GPS 메트릭:")
                Debug.printLog("###", "   총 거리: ${finalMetrics["totalDistance"]}m")
                Debug.printLog("###", "   총 시간: ${finalMetrics["totalDuration"]}초")
                Debug.printLog("###", "   최고 고도: ${finalMetrics["maxAltitude"]}m")
                Debug.printLog("###", "   누적 상승고도: ${finalMetrics["totalAscent"]}m")
                Debug.printLog("###", "   평균 속도: ${finalMetrics["averageSpeed"]}m/s")
                Debug.printLog("###", "   전체 평균 페이스: ${finalMetrics["averagePace"]}min/km")
                Debug.printLog("###", "   실시간 페이스(최근10개): ${finalMetrics["realtimePace"]}min/km")
                Debug.printLog("###", "   최고 속도: ${finalMetrics["maxSpeed"]}m/s")
                Debug.printLog("###", "   최고 페이스: ${finalMetrics["maxPace"]}min/km")
                Debug.printLog("###", "   평균 상승률: ${finalMetrics["averageAscent"]}m/min")
            }
        }
    }

    private fun setupHandlerBasedTimer() {
        Debug.printLog("###", "🔄 Handler 기반 타이머 설정 시작")
        Debug.printLog("###", "   apiCallCycle: ${apiCallCycle}초")

        // All ticks run on the main thread, so the send logic runs there too.
        handler = Handler(Looper.getMainLooper())

        periodicRunnable = object : Runnable {
            override fun run() {
                val currentTime = System.currentTimeMillis()
                Debug.printLog("###", "⏰ Handler 타이머 트리거됨")
                Debug.printLog(
                    "###",
                    "   현재 시간: ${java.text.SimpleDateFormat("HH:mm:ss.SSS").format(
                        java.util.Date(currentTime)
                    )}"
                )

                // API 호출 처리
                handlePeriodicLocationSending()

                // 다음 실행 예약
                val interval = (apiCallCycle * 1000).toLong()
                Debug.printLog("###", "   다음 실행까지: ${interval}ms")
                // Reads apiCallCycle again on every tick, so a change takes effect at the next
                // scheduling: 1.0 gives 1000 ms and 2.5 gives 2500 ms. The next run is queued only
                // after the send call returns.
                handler?.postDelayed(this, interval)
            }
        }

        // 첫 번째 실행 시작
        Debug.printLog("###", "✅ Handler 타이머 시작됨 (${apiCallCycle}초 간격)")
        // post rather than postDelayed, so the first send happens right away instead of one
        // interval later.
        periodicRunnable?.let { runnable ->
            handler?.post(runnable)
        }
    }

    private fun stopHandlerBasedTimer() {
        Debug.printLog("###", "🛑 Handler 타이머 중지")
        periodicRunnable?.let { runnable ->
            handler?.removeCallbacks(runnable)
        }
        // Once handler is null, any later handler?.postDelayed inside the runnable does nothing,
        // so the loop cannot re-arm itself.
        handler = null
        periodicRunnable = null
    }

    private fun handlePeriodicLocationSending() {
        Debug.printLog("###", "⏰ 정기적 위치 전송 처리 시작")

        // 일시정지 상태 확인 - 일시정지 시 서버 전송 안함
        if (isPaused) {
            Debug.printLog("###", "⏸️ 일시정지 상태 - 서버 전송 건너뛰기")
            return
        }

        // 저장된 위치가 있으면 즉시 API 호출
        lastKnownLocation?.let { location ->
            Debug.printLog("###", "📍 저장된 위치로 API 호출")
            // The cached fix is sent again as is; lastKnownLocation is not refreshed on this path.
            sendLocationToAPI(location)
        } ?: run {
            Debug.printLog("###", "❌ 저장된 위치가 없음, 새로운 위치 요청")
            requestSingleLocationForAPI()
        }
    }

    /**
     * Uses the provider's cached lastLocation instead of a fresh request. Every path that fails to
     * get a fix schedules an alarm, while the success path only sends.
     */
    private fun requestSingleLocationForAPI() {
        if (!hasLocationPermission()) {
            Debug.printLog("###", "❌ 위치 권한 없음, 다음 알람 설정")
            scheduleNextLocationSending()
            return
        }

        try {
            // If fusedLocationClient is null, the whole chain is skipped and no alarm is
            // scheduled.
            fusedLocationClient?.lastLocation?.addOnSuccessListener { location ->
                if (location != null) {
                    Debug.printLog("###", "✅ 단일 위치 요청 성공")
                    lastKnownLocation = location

                    // API 호출
                    sendLocationToAPI(location)
                } else {
                    Debug.printLog("###", "⚠️ 단일 위치 요청 결과 null, 다음 알람 설정")
                    scheduleNextLocationSending()
                }
            }?.addOnFailureListener { exception ->
                Debug.printLog("###", "❌ 단일 위치 요청 실패: ${exception.message}")
                scheduleNextLocationSending()
            }
        } catch (e: SecurityException) {
            // Covers permission being revoked between hasLocationPermission and the call.
            Debug.printLog("###", "❌ 단일 위치 요청 보안 오류: ${e.message}")
            scheduleNextLocationSending()
        }
    }

    private fun scheduleNextLocationSending() {
        // Android 12 (API 31) 이상에서 정확한 알람 권한 확인
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later, exact alarms need the user's grant; without it the code
            // falls back to an inexact alarm.
            if (!alarmManager!!.canScheduleExactAlarms()) {
                scheduleNextInexactLocationSending()
                return
            }
        }

        // Request code 0 with the same receiver and action gives the same PendingIntent identity
        // on every call, so a new alarm replaces the pending one instead of stacking.
        // FLAG_IMMUTABLE is required when targeting Android 12.
        val alarmIntent = PendingIntent.getBroadcast(
            this, 0,
            Intent(this, LocationAlarmReceiver::class.java).apply {
                action = "com.pelrerio.platform.ACTION_SEND_LOCATION"
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // toLong truncates, so a cycle of 1.0 s gives 1000 ms and 0.0015 s gives 1 ms.
        val intervalMs = (apiCallCycle * 1000).toLong()
        val triggerTime = System.currentTimeMillis() + intervalMs
        val currentTime = System.currentTimeMillis()

        Debug.printLog(
            "###",
            "⏰ scheduleNextLocationSending: apiCallCycle=${apiCallCycle}초, intervalMs=${intervalMs}ms"
        )
        Debug.printLog(
            "###",
            "   현재 시간: ${java.text.SimpleDateFormat("HH:mm:ss.SSS").format(
                java.util.Date(currentTime)
            )}"
        )
        Debug.printLog(
            "###",
            "   트리거 시간: ${java.text.SimpleDateFormat("HH:mm:ss.SSS").format(
                java.util.Date(triggerTime)
            )}"
        )
        // currentTime is read after triggerTime, so this logged gap can come out slightly below
        // intervalMs.
        Debug.printLog("###", "   실제 계산된 간격: ${triggerTime - currentTime}ms")

        try {
            // RTC_WAKEUP with AllowWhileIdle wakes the device and fires even in Doze; the trigger
            // is wall-clock time, so a clock change moves it.
            alarmManager?.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                alarmIntent
            )
            Debug.printLog("###", "⏰ 다음 정확한 알람 설정됨 (${apiCallCycle}초 후)")
        } catch (e: SecurityException) {
            Debug.printLog("###", "❌ 정확한 알람 설정 실패, 일반 알람 사용: ${e.message}")
            // Gives a second route to the inexact path when the exact alarm is refused at call
            // time.
            scheduleNextInexactLocationSending()
        }
    }

    /**
     * set lets the system defer or batch delivery. It uses the same PendingIntent identity as the
     * exact path, so it replaces any alarm still pending from there.
     */
    private fun scheduleNextInexactLocationSending() {
        val alarmIntent = PendingIntent.getBroadcast(
            this, 0,
            Intent(this, LocationAlarmReceiver::class.java).apply {
                action = "com.pelrerio.platform.ACTION_SEND_LOCATION"
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val intervalMs = (apiCallCycle * 1000).toLong()
        val triggerTime = System.currentTimeMillis() + intervalMs

        Debug.printLog(
            "###",
            "⏰ 다음 알람 설정: apiCallCycle=${apiCallCycle}초, intervalMs=${intervalMs}ms"
        )

        alarmManager?.set(
            AlarmManager.RTC_WAKEUP,
            triggerTime,
            alarmIntent
        )

        Debug.printLog("###", "⏰ 다음 일반 알람 설정됨 (약 ${apiCallCycle}초 후)")
    }

    private fun hasLocationPermission(): Boolean {
        // Only fine location counts, so a grant of coarse location alone returns false.
        return ActivityCompat.checkSelfPermission(
            this,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    // ===== GPS 메트릭 계산 함수들 =====

    private fun initializeGPSMetrics() {
        // A non-zero start time is what lets stopLocationTracking log the final metrics; every
        // accumulator returns to its empty value here.
        exerciseStartTime = System.currentTimeMillis()
        locationHistory.clear()
        totalDistance = 0.0
        maxAltitude = Double.NEGATIVE_INFINITY
        totalAscent = 0.0
        previousAltitude = null

        // 새로운 메트릭 변수들 초기화
        recentLocationData.clear()
        maxSpeed = 0.0
        maxPace = 0.0
        averageAscent = 0.0
        lastDistanceKm = 0
        hasPlayedStartTTS = false

        Debug.printLog("###", "📊 GPS 메트릭 초기화 완료")
    }

    private fun updateGPSMetrics(location: Location) {
        // 위치 히스토리에 추가
        locationHistory.add(location)

        // 최근 위치 데이터에 타임스탬프와 함께 추가
        val currentTime = System.currentTimeMillis()
        // The timestamp is when the fix was received here, not the fix's own time.
        recentLocationData.add(Pair(location, currentTime))

        // 최근 데이터만 유지
        if (recentLocationData.size > maxRecentDataCount) {
            // Keeps the list at maxRecentDataCount at most: the next add drops index 0.
            recentLocationData.removeAt(0)
        }

        // 이전 위치와의 거리 계산
        if (locationHistory.size > 1) {
            val previousLocation = locationHistory[locationHistory.size - 2]
            val distance = location.distanceTo(previousLocation).toDouble()
            // A segment counts only when the current fix's horizontal accuracy is 25 m or better.
            // A rejected fix still stays in history and becomes the start point of the next
            // segment.
            if (location.accuracy <= 25.0f) {
                totalDistance += distance
            }
        }

        // 최고 고도 업데이트
        if (location.hasAltitude() && location.hasVerticalAccuracy() && location.verticalAccuracyMeters <= 15.0f) {
            // Only fixes with vertical accuracy of 15 m or better can set the peak.
            if (location.altitude > maxAltitude) {
                maxAltitude = location.altitude
            }
        }

        // 누적 상승고도 계산
        if (location.hasAltitude() && location.hasVerticalAccuracy()) {
            previousAltitude?.let { lastAltitude ->
                val altitudeDiff = location.altitude - lastAltitude
                // 상승만 계산 (하강은 제외) + 수직 정확도 필터 + GPS 노이즈 방지 임계값
                if (location.verticalAccuracyMeters <= 12.0f && altitudeDiff >= 0.1) {
                    // Example: a baseline of 100.0 and a new fix at 100.4 with 10 m accuracy adds
                    // 0.4. A new fix at 99.0 adds nothing but resets the baseline lower. At 13 m
                    // accuracy nothing is added, but the baseline still moves.
                    totalAscent += altitudeDiff
                }
            }
            // 수직 정확도가 충분할 때만 previousAltitude 업데이트
            if (location.verticalAccuracyMeters <= 15.0f) {
                previousAltitude = location.altitude
            }
        }

        // 속도 계산 (GPS에서 제공하는 속도 사용)
        if (location.hasSpeed() && location.speed >= 0) {
            // Only readings that report speed are considered; the 3.6 factor in the log converts
            // m/s to km/h, so 2.5 m/s shows as 9.00 km/h.
            val currentSpeed = location.speed.toDouble()
            if (currentSpeed > maxSpeed) {
                maxSpeed = currentSpeed
                Debug.printLog("###", "🏃 최고 속도 갱신: ${String.format("%.2f", maxSpeed)}m/s (${String.format("%.2f", maxSpeed * 3.6)}km/h)")
            }
        }

        // 최고 페이스 계산 (최근 위치 데이터 기반)
        val currentPace = calculateRecentAveragePace()
        if (currentPace > 0) {
            // The first positive pace always sets the record; after that only a smaller (faster)
            // value replaces it.
            if (maxPace == 0.0 || currentPace < maxPace) {  // 페이스는 낮을수록 빠름
                maxPace = currentPace
                Debug.printLog("###", "🏃 최고 페이스 갱신: ${String.format("%.2f", maxPace)}min/km")
            }
        }
    }

    /**
     * 칼로리 계산 (MET 기반)
     * @param durationMinutes 운동 시간 (분)
     * @param weightKg 몸무게 (kg)
     * @param workoutType 운동 종류 (hiking, cycle, running, trail)
     * @param averageSpeed 평균 속도 (km/h)
     * @return 소모 칼로리 (kcal)
     */
    private fun calculateCalories(
        durationMinutes: Double,
        weightKg: Double,
        workoutType: String?,
        averageSpeed: Double
    ): Int {
        // A zero or negative duration or weight returns 0 before any MET lookup.
        if (durationMinutes <= 0.0 || weightKg <= 0.0) {
            return 0
        }

        // 운동 종류와 평균 속도에 따른 MET 값
        val met = when (workoutType?.lowercase(Locale.ROOT)) {
            "hiking" -> 7.0
            "cycle" -> when {
                // The bands are half-open on the upper edge: exactly 16.0 km/h falls in the 8.0
                // band. workoutType is lowercased with Locale.ROOT, so "Cycle" matches, and null
                // or unknown types get 6.0.
                averageSpeed < 16.0 -> 6.0
                averageSpeed < 19.2 -> 8.0
                averageSpeed < 22.4 -> 10.0
                averageSpeed < 25.6 -> 12.0
                else -> 15.0
            }
            "trail" -> 8.0
            "running" -> when {
                // Example: 10.0 km/h is not below 9.7 but is below 11.3, so the MET is 10.5.
                averageSpeed < 6.4 -> 6.0
                averageSpeed < 8.0 -> 8.3
                averageSpeed < 9.7 -> 9.0
                averageSpeed < 11.3 -> 10.5
                averageSpeed < 12.9 -> 11.5
                else -> 12.5
            }
            else -> 6.0
        }

        // 칼로리 = MET × 몸무게(kg) × 운동 시간(시간)
        val durationHours = durationMinutes / 60.0
        // Example: running at 10 km/h, 70 kg, 30 minutes gives 10.5 × 70 × 0.5 = 367.5 kcal.
        val calories = met * weightKg * durationHours

        Debug.printLog("###", "🔥 칼로리 계산:")
        Debug.printLog("###", "   운동 종류: $workoutType")
        Debug.printLog("###", "   평균 속도: ${String.format("%.1f", averageSpeed)}km/h")
        Debug.printLog("###", "   MET 값: $met")
        Debug.printLog("###", "   몸무게: ${weightKg}kg")
        Debug.printLog("###", "   운동 시간: ${String.format("%.2f", durationMinutes)}분 (${String.format("%.3f", durationHours)}시간)")

        // toInt truncates toward zero, so 367.5 becomes 367.
        val result = calories.toInt()
        Debug.printLog("###", "   소모 칼로리: ${result}kcal")
        return result
    }

    /*
     * Tracks a GPS workout session and turns its accumulated state into a metrics snapshot. Location
     * fixes drive checkAutoResume, which opens timed low-speed and high-speed windows to pause and
     * resume tracking automatically, while recentLocationData keeps timestamped fixes for realtime
     * pace. calculateGPSMetrics reads the shared fields (start time, pause totals, distance, altitude,
     * speed maxima, workout type and weight) to derive duration, speeds, paces, ascent rate, cadence
     * and calories, and returns them as a rounded map. Durations are only right if pauseStartTime and
     * totalPausedDuration are kept current whenever tracking pauses or resumes.
     */
    private fun calculateGPSMetrics(): Map<String, Any> {
        // Before the session has started, the map is empty, so callers must cope with missing
        // keys.
        if (exerciseStartTime == 0L) return emptyMap()

        val currentTime = System.currentTimeMillis()
        val elapsedTime = currentTime - exerciseStartTime

        Debug.printLog("###", "⏱️ totalDuration 계산 상세:")
        Debug.printLog("###", "   현재 시간: $currentTime")
        Debug.printLog("###", "   운동 시작 시간: $exerciseStartTime")
        Debug.printLog("###", "   경과 시간: ${elapsedTime}ms (${elapsedTime / 1000}초)")
        Debug.printLog("###", "   isPaused: $isPaused")
        Debug.printLog("###", "   pauseStartTime: $pauseStartTime")

        // 일시정지 계산: 현재 일시정지 시간을 포함 (음수 방지)
        val currentPauseTime = if (isPaused && pauseStartTime > 0L) {
            // Adds the pause still in progress. Example: start at 0, now 600000,
            // totalPausedDuration 60000, paused since 570000 gives 30000 here, 90000 paused in all
            // and a totalDuration of 510 s.
            val pauseTime = currentTime - pauseStartTime
            Debug.printLog("###", "   ✅ 현재 일시정지 중 - pauseStartTime: $pauseStartTime, 경과: ${pauseTime}ms (${pauseTime / 1000}초)")
            pauseTime
        } else {
            Debug.printLog("###", "   ❌ 일시정지 중 아님")
            0L
        }

        // 총 일시정지 시간 = 누적 일시정지 시간(totalPausedDuration) + 현재 일시정지 시간(currentPauseTime)
        val totalPausedTime = totalPausedDuration + currentPauseTime

        // 순수 이동시간 = 경과 시간 - 총 일시정지 시간 (초 단위)
        // 타이머는 멈추지 않지만, 계산식에서만 pause 시간을 빼므로 음수가 될 수 있음
        val totalDuration = (elapsedTime - totalPausedTime) / 1000.0

        Debug.printLog("###", "⏱️ totalDuration 최종 계산:")
        Debug.printLog("###", "   누적 pause 시간: ${totalPausedDuration}ms (${totalPausedDuration / 1000}초)")
        Debug.printLog("###", "   현재 pause 시간: ${currentPauseTime}ms (${currentPauseTime / 1000}초)")
        Debug.printLog("###", "   총 pause 시간: ${totalPausedTime}ms (${totalPausedTime / 1000}초)")
        Debug.printLog("###", "   실제 운동 시간: ${totalDuration}초 ⬅️ 이 값이 증가하면 안 됨!")

        // 미션 잔여시간 계산 (음수는 반환 시 0으로 고정)
        val remainTime = (missionTime ?: 0.0) - totalDuration

        Debug.printLog("###", "🔧 remainTime 계산:")
        Debug.printLog("###", "   missionTime: ${missionTime ?: 0}")
        Debug.printLog("###", "   totalDuration: $totalDuration")
        Debug.printLog("###", "   remainTime: $remainTime")
        Debug.printLog("###", "   remainTime (최종): ${Math.max(0.0, remainTime)}")

        // 평균 속도 (km/h)
        val averageSpeed = if (totalDuration > 0) (totalDistance / totalDuration) * 3.6 else 0.0  // m/s to km/h

        // 평균 페이스 (min/km) - 최소 거리 제한
        val averagePace = if (totalDistance > 5.0 && totalDuration > 0) {
            // Pace is minutes over kilometres and needs more than 5 m. Example: 1500 m in 510 s
            // gives 8.5 / 1.5 ≈ 5.67 min/km, and averageSpeed is 1500 / 510 × 3.6 ≈ 10.59 km/h.
            (totalDuration / 60.0) / (totalDistance / 1000.0)
        } else {
            0.0
        }

        // 실시간 페이스 (min/km) - 최근 유효 데이터 기반 계산
        val realtimePace = calculateRecentAveragePace()

        // 평균 오르막 (m/min)
        val averageAscent = if (totalDuration > 0) (totalAscent / (totalDuration / 60.0)) else 0.0

        // 케이던스: 평균 속도 기반 분당 스텝(회전) 추정
        val cadence = calculateCadence(totalDuration, totalDistance, averageSpeed)

        // 칼로리 계산 (사용자 정보가 있을 때만)
        val kilocalories = if (userWeight != null && userWeight!! > 0) {
            // The moving duration is passed in minutes, along with the average speed in km/h and
            // the workout type.
            calculateCalories(totalDuration / 60.0, userWeight!!, currentWorkoutType, averageSpeed)
        } else {
            Debug.printLog("###", "⚠️ 칼로리 계산 불가: 몸무게 정보 없음")
            0
        }

        // Integer fields are truncated by toInt. Decimal fields are rounded by String.format to
        // one place (two for maxSpeed) and parsed back to Double.
        return mapOf(
            "totalDuration" to totalDuration.toInt(),
            "totalDistance" to totalDistance.toInt(),
            "maxAltitude" to when {
                // NEGATIVE_INFINITY is the initial value and means no altitude has been recorded,
                // so 0 is reported.
                maxAltitude == Double.NEGATIVE_INFINITY -> 0
                else -> maxAltitude.toInt()
            },
            "totalAscent" to totalAscent.toInt(),
            "averagePace" to String.format("%.1f", averagePace).toDouble(),
            "realtimePace" to String.format("%.1f", realtimePace).toDouble(),
            "averageSpeed" to String.format("%.1f", averageSpeed).toDouble(),
            "remainTime" to Math.max(0.0, remainTime).toInt(),  // 음수 방지
            "maxSpeed" to String.format("%.2f", maxSpeed).toDouble(),
            "maxPace" to (if (maxPace > 0.0) String.format("%.1f", maxPace).toDouble() else 0.0),
            "averageAscent" to String.format("%.1f", averageAscent).toDouble(),
            "cadence" to cadence,
            "kilocalories" to kilocalories
        )
    }

    // 위치가 거리 계산에 유효한지 판단하는 별도 메서드
    private fun isLocationValidForDistance(location: Location): Boolean {
        // The fix must report an accuracy radius, and that radius must fall in (0, 25] metres.
        return location.hasAccuracy() && location.accuracy > 0 && location.accuracy <= 25.0
    }
    // 최근 데이터 기반 페이스 계산
    private fun calculateRecentAveragePace(): Double {
        // At least two fixes are needed to form one interval.
        if (recentLocationData.size < 2) {
            return 0.0
        }
        
        val dataSize = recentLocationData.size
        var validIntervals = 0
        // This local shadows the session-wide field and sums only the recent window.
        var totalDistance = 0.0
        var totalTimeSeconds = 0.0
        
        // 최근 데이터에서 연속된 쌍들만 분석
        for (i in 1 until dataSize) {
            val (prevLocation, prevTime) = recentLocationData[i-1]
            val (currentLocation, currentTime) = recentLocationData[i]
            
            // Timestamps are in milliseconds, so the gap is converted to seconds.
            val timeDiffSeconds = (currentTime - prevTime) / 1000.0
            
            // 기본적인 유효성만 확인
            val isAccuracyValid = isLocationValidForDistance(currentLocation) && isLocationValidForDistance(prevLocation)
            // Duplicate or out-of-order timestamps give non-positive gaps, and those intervals are
            // skipped.
            val isTimeValid = timeDiffSeconds > 0.0
            
            if (isAccuracyValid && isTimeValid) {
                // Location.distanceTo returns metres between the two fixes.
                val distance = currentLocation.distanceTo(prevLocation).toDouble()
                totalDistance += distance
                totalTimeSeconds += timeDiffSeconds
                validIntervals++
            }
        }
        
        val distanceStr = String.format("%.1f", totalDistance)
        val timeStr = String.format("%.1f", totalTimeSeconds)
        Debug.printLog("###", "🏃 실시간 페이스 계산: ${validIntervals}개 유효 구간, 거리: ${distanceStr}m, 시간: ${timeStr}초")
        
        // 기본적인 최소 조건만 확인 (거리 3m 초과, 시간 0초 초과, 구간 1개 이상)
        return if (totalDistance > 3.0 && totalTimeSeconds > 0.0 && validIntervals >= 1) {
            // Example: valid intervals totalling 50 m over 15 s give (15/60) / (50/1000) = 0.25 /
            // 0.05 = 5.0 min/km.
            val pace = (totalTimeSeconds / 60.0) / (totalDistance / 1000.0)
            val paceStr = String.format("%.2f", pace)
            Debug.printLog("###", "✅ 실시간 페이스 계산됨: $paceStr min/km")
            pace
        } else {
            Debug.printLog("###", "⚠️ 실시간 페이스 계산 불가 - 유효 데이터 부족")
            0.0
        }
    }

    // 케이던스 계산 (평균 속도 기반 분당 스텝 추정)
    // totalDuration과 totalDistance가 유효할 때만 계산
    private fun calculateCadence(totalDuration: Double, totalDistance: Double, averageSpeed: Double): Int {
        // workoutType이 없으면 0 반환 (안전장치)
        if (currentWorkoutType == null) {
            // Any workout type not matched below also yields 0.
            return 0
        }
        
        // 안전장치: totalDuration이 0 이하이거나 totalDistance가 0 이하면 0 반환
        if (totalDuration <= 0.0 || totalDistance <= 0.0) {
            // With both values positive, averageSpeed is positive, so every stride formula below
            // is positive.
            return 0
        }
        
        // 평균 속도 기반으로 걸음당 이동 거리 동적 추정
        val cadence = when (currentWorkoutType) {
            "running" -> {
                // 평균 속도 기반 추정: 빠를수록 보폭 넓음
                val estimatedStrideLength = 0.414 * averageSpeed + 0.62
                // averageSpeed arrives in km/h from calculateGPSMetrics. Example: 10.8 gives a
                // stride of 0.414 × 10.8 + 0.62 = 5.091 and a result of 10.8 / 5.091 × 60 ≈ 127.
                val safeStride = if (estimatedStrideLength > 0) estimatedStrideLength else return 0
                (averageSpeed / safeStride * 60.0).toInt()
            }
            "hiking" -> {
                // 등산: 등산 특화 공식
                val estimatedStrideLength = 0.3 * averageSpeed + 0.5
                // Hiking uses a smaller slope and offset. Example: 5.0 gives a stride of 2.0 and a
                // result of 5.0 / 2.0 × 60 = 150.
                val safeStride = if (estimatedStrideLength > 0) estimatedStrideLength else return 0
                (averageSpeed / safeStride * 60.0).toInt()
            }
            "trail" -> {
                // 트레일: 트레일 러닝 특화
                val estimatedStrideLength = 0.35 * averageSpeed + 0.55
                // A non-positive stride returns 0 from the whole function, not just from this
                // branch.
                val safeStride = if (estimatedStrideLength > 0) estimatedStrideLength else return 0
                (averageSpeed / safeStride * 60.0).toInt()
            }
            "cycle" -> {
                // 자전거: 평균 속도 기반 페달 회전수 추정
                (averageSpeed * 3.6 * 2.5).toInt()
            }
            else -> return 0
        }
        
        // For cycle, the value scales linearly. Example: 20 km/h gives 20 × 3.6 × 2.5 = 180.
        return cadence
    }

    // 자동 일시정지/재개 조건 확인
    private fun checkAutoResume(location: Location) {
        // 자동 일시 정지 비활성화된 경우 체크 안함
        if (!isAutoPauseEnabled) return
        
        // GPS 신호 품질 체크 (정확도가 너무 낮으면 판단하지 않음)
        // 자전거 타입 등 빠른 업데이트 안전장치:
        // 1. 정확도 체크
        // 2. speed: 유효한 값만 (음수는 무시됨)
        // 3. 시간 기반 안정화: duration으로 처리
        if (location.accuracy > 50.0f) {
            // A poor fix leaves both speed windows untouched, so an open window keeps running
            // across it.
            Debug.printLog("###", "⚠️ 자동 일시정지: GPS 신호 불충분 (정확도: ${location.accuracy}m)")
            return
        }
        
        // speed 유효성 체크 (자전거, 차량 등에 중요)
        val currentSpeed = when {
            // A missing speed counts as standing still, which can start a low-speed window or
            // reset a high-speed one.
            !location.hasSpeed() -> {
                // speed을 얻을 수 없는 경우 0으로 처리
                // 정지 판단이므로 0이 안전
                0.0
            }
            location.speed < 0.0f -> {
                // 음수는 GPS 오류값, 0으로 처리
                0.0
            }
            else -> location.speed.toDouble()
        }
        
        // speed 정확도 체크 (정보성 로그)
        if (location.hasSpeedAccuracy() && location.speedAccuracyMetersPerSecond > 3.0f) {
            // This check only logs; it never stops the evaluation.
            val accuracyStr = String.format("%.1f", location.speedAccuracyMetersPerSecond)
            Debug.printLog("###", "⚠️ 속도 정확도 낮음 (${accuracyStr}m/s), 하지만 체크 진행")
        }
        
        val currentTime = System.currentTimeMillis()
        // first is the speed below which movement counts as stopped, and second is the speed above
        // which a paused session counts as moving again.
        val speedThresholds = getSpeedThresholds(currentWorkoutType)
        val autoPauseSpeed = speedThresholds.first
        val autoResumeSpeed = speedThresholds.second
        
        // Running: look for sustained low speed. Paused: look for sustained high speed, but only
        // after an automatic pause.
        if (!isPaused) {
            // 운동 중일 때: 저속 체크는 항상 실행
            val currentSpeedStr = String.format("%.2f", currentSpeed)
            val autoPauseSpeedStr = String.format("%.2f", autoPauseSpeed)
            Debug.printLog("###", "🏃 운동 중 - 현재 속도: ${currentSpeedStr}m/s, 멈춤 임계값: ${autoPauseSpeedStr}m/s")
            
            // 운동 중일 때: 자동 일시정지 조건 확인
            if (currentSpeed < autoPauseSpeed) {
                // 저속인 경우 - 저속 타이머 시작 또는 지속 시간 확인
                if (lowSpeedStartTime == null) {
                    // 저속 구간 시작
                    this.lowSpeedStartTime = currentTime
                    val speedStr = String.format("%.2f", currentSpeed)
                    val thresholdStr = String.format("%.2f", autoPauseSpeed)
                    Debug.printLog("###", "🐌 저속 감지 시작: ${speedStr}m/s (임계값: ${thresholdStr}m/s)")
                } else {
                    // The window is only checked when a fix arrives, so the pause happens on the
                    // first fix at or after autoPauseDuration has passed.
                    val lowSpeedDuration = currentTime - this.lowSpeedStartTime!!
                    if (lowSpeedDuration >= this.autoPauseDuration) {
                        // 일정 시간 이상 저속인 경우 - 자동 일시정지
                        Debug.printLog("###", "🔴 자동 일시정지 실행 (${lowSpeedDuration}ms 동안 저속)")
                        // Marking the pause as automatic lets the paused branch consider
                        // auto-resume on later fixes.
                        this.isManualPause = false  // 자동 일시정지로 표시
                        pauseLocationTracking(playTts = true)  // TTS 재생 포함
                        // The window is cleared so that the next stretch of movement starts
                        // counting from scratch.
                        this.lowSpeedStartTime = null
                        // WebView에 알림 전송
                        LocationManager.notifyAutoPause()
                        notifyAutoPauseToWebView()
                    } else {
                        // 아직 일시정지 조건에 도달하지 않은 경우
                        val speedStr = String.format("%.2f", currentSpeed)
                        Debug.printLog("###", "⏳ 저속 지속 중: ${lowSpeedDuration}ms / ${autoPauseDuration}ms (속도: ${speedStr}m/s)")
                    }
                }
            } else {
                // 고속인 경우 - 저속 타이머 리셋
                if (this.lowSpeedStartTime != null) {
                    val speedStr = String.format("%.2f", currentSpeed)
                    Debug.printLog("###", "✅ 속도 복구: ${speedStr}m/s - 저속 타이머 리셋")
                }
                // A single fix at or above the threshold cancels the whole low-speed window.
                this.lowSpeedStartTime = null
            }
        } else {
            // 일시 정지 중이고 수동 일시 정지가 아닌 경우에만 자동 재개 체크
            if (!isManualPause) {

                // The speed must be strictly above the resume threshold; a manual pause never
                // reaches this check.
                if (currentSpeed > autoResumeSpeed) {
                    // 고속인 경우 - 고속 타이머 시작 또는 지속 시간 확인
                    if (highSpeedStartTime == null) {
                        // 고속 구간 시작
                        this.highSpeedStartTime = currentTime
                        val speedStr = String.format("%.2f", currentSpeed)
                        Debug.printLog("###", "🏃 고속 감지 시작: ${speedStr}m/s (임계값: ${autoResumeSpeed}m/s)")
                    } else {
                        val highSpeedDuration = currentTime - highSpeedStartTime!!
                        if (highSpeedDuration >= autoResumeDuration) {
                            // 일정 시간 이상 고속인 경우 - 자동 재개
                            Debug.printLog("###", "🟢 자동 재개 실행 (${highSpeedDuration}ms 동안 고속)")
                            resumeLocationTracking(playTts = true)  // TTS 재생 포함
                            // Cleared after resuming so that a later automatic pause starts with
                            // no stale high-speed window.
                            this.highSpeedStartTime = null
                            // WebView에 알림 전송
                            LocationManager.notifyAutoResume()
                            notifyAutoResumeToWebView()
                        } else {
                            Debug.printLog("###", "⏳ 고속 지속 중: ${highSpeedDuration}ms / ${autoResumeDuration}ms")
                        }
                    }
                } else {
                    // 저속인 경우 - 고속 타이머 리셋
                    if (this.highSpeedStartTime != null) {
                        val speedStr = String.format("%.2f", currentSpeed)
                        Debug.printLog("###", "⚠️ 속도 감소: ${speedStr}m/s - 고속 타이머 리셋")
                    }
                    // A single fix at or below the resume threshold restarts the high-speed wait.
                    this.highSpeedStartTime = null
                }
            }
        }
    }

    /*
     * Decides from each metrics snapshot whether to announce a workout milestone, and drives the
     * spoken-announcement flows for start, each whole kilometre, pause, restart and end. Every flow
     * runs the same chain: read the stored refresh token, exchange it for an access token, ask for a
     * TTS list for the given type and metrics, then play the returned data. Each step runs inside the
     * previous step's callback, and a null at any step logs and stops the chain silently. The trigger
     * check reads and updates shared state: the exercise start time, the exercise type, the
     * start-played flag and the last announced kilometre.
     */
    /**
     * Returns (0.50, 0.50) for every workoutType, so the argument does not change the result.
     */
    private fun getSpeedThresholds(workoutType: String?): Pair<Double, Double> {
        // 운동 유형과 관계없이 항상 0.5 m/s 기준 사용 (하드코딩)
        return Pair(0.50, 0.50)
    }

   /**
    * Fires at most one announcement per call, and START_DEFAULT wins over DISTANCE. If both hold
    * on the same tick, lastDistanceKm is left unchanged, so the distance announcement fires on a
    * later call.
    */
   private fun checkAndPlayTTS(metrics: Map<String, Any?>) {
      Debug.printLog(TAG, "🔍 TTS 트리거 조건 확인 시작")
      Debug.printLog(TAG, "🔧 현재 상태 점검:")
      Debug.printLog(TAG, "   exerciseStartTime: $exerciseStartTime")
      Debug.printLog(TAG, "   currentExerciseType: '$currentExerciseType'")
      Debug.printLog(TAG, "   currentWorkoutType: '$currentWorkoutType'")
      Debug.printLog(TAG, "   isServiceRunning: $isServiceRunning")
      Debug.printLog(TAG, "   isPaused: $isPaused")
      
      // 운동 중이 아니면 TTS 재생하지 않음
      if (exerciseStartTime == 0L) {
          Debug.printLog(TAG, "⚠️ TTS 트리거 중단: exerciseStartTime이 0")
          return
      }
      // Only these three exact, case-sensitive strings pass, so a null or empty type stops here.
      if (currentExerciseType != "exercise" && currentExerciseType != "challenge" && currentExerciseType != "gps") {
          Debug.printLog(TAG, "⚠️ TTS 트리거 중단: exerciseType이 'exercise', 'challenge', 'gps' 중 하나가 아님")
          Debug.printLog(TAG, "   예상값: 'exercise', 'challenge', 또는 'gps'")
          Debug.printLog(TAG, "   실제값: '$currentExerciseType'")
          Debug.printLog(TAG, "   값이 null?: ${currentExerciseType == null}")
          Debug.printLog(TAG, "   값이 빈문자열?: ${currentExerciseType?.isEmpty()}")
          return
      }
      
      Debug.printLog(TAG, "✅ 기본 조건 통과: exerciseType == 'exercise', 'challenge', 또는 'gps'")
      
      // The safe cast means a missing key, or a value stored as any type other than Int (for
      // example Long or Double), reads as 0 seconds. Example: 125 gives 2 minutes 5 seconds.
      val totalDuration = (metrics["totalDuration"] as? Int) ?: 0
      val minutes = totalDuration / 60
      val seconds = totalDuration % 60
      val currentTime = System.currentTimeMillis()
      
      Debug.printLog(TAG, "📊 TTS 트리거 조건 분석:")
      Debug.printLog(TAG, "   totalDuration: ${totalDuration}초 (${minutes}분 ${seconds}초)")
      
      // 1. 이동거리 기반 조건 확인 (정수 단위로 변환)
      val totalDistance = (metrics["totalDistance"] as? Int) ?: 0
      // Integer division floors the distance, so 2350 m gives 2 km and 999 m gives 0 km. The same
      // Int-only cast applies as for the duration.
      val currentDistanceKm = totalDistance / 1000
      // Example: with lastDistanceKm at 1 and 2350 m covered, the result is 2 > 1, so the check is
      // true. A jump from 0 to 3 km in one snapshot yields a single announcement, not three.
      val shouldTriggerDistance = currentDistanceKm > 0 && currentDistanceKm > lastDistanceKm
      Debug.printLog(TAG, "   현재 거리: ${totalDistance}m (${currentDistanceKm}km)")
      Debug.printLog(TAG, "   마지막 TTS 거리: ${lastDistanceKm}km")
      Debug.printLog(TAG, "   DISTANCE 간격 조건 (공통): $shouldTriggerDistance (새로운 km 단위 도달)")

      // START_DEFAULT TTS: 1초에 1회만 재생
      val shouldTriggerStart = totalDuration == 1 && !hasPlayedStartTTS

      Debug.printLog(TAG, "   START_DEFAULT 조건: $shouldTriggerStart (totalDuration == 1 && !hasPlayedStartTTS)")
      Debug.printLog(TAG, "   totalDuration: ${totalDuration}초, hasPlayedStartTTS: $hasPlayedStartTTS")

      // 시간 간격 조건 (최소 60초 간격, 로그용)
      val timeSinceLastTTS = if (lastTTSTime != 0L) currentTime - lastTTSTime else -1L
      // This value is only logged and does not decide whether an announcement plays.
      val timeIntervalOk = if (this.lastTTSTime == 0L) true else (currentTime - this.lastTTSTime) >= ttsMinInterval
      
      Debug.printLog(TAG, "🕐 시간 간격 조건 상세:")
      Debug.printLog(TAG, "   lastTTSTime: $lastTTSTime")
      Debug.printLog(TAG, "   currentTime: $currentTime")
      Debug.printLog(TAG, "   ttsMinInterval: ${ttsMinInterval}ms (${ttsMinInterval/1000}초)")
      
      if (lastTTSTime != 0L) {
          Debug.printLog(TAG, "   마지막 TTS 후 경과 시간: ${timeSinceLastTTS}ms (${timeSinceLastTTS/1000}초)")
          Debug.printLog(TAG, "   최소 간격 조건(60초): $timeIntervalOk")
          Debug.printLog(TAG, "   조건식: $timeSinceLastTTS >= $ttsMinInterval")
      } else {
          Debug.printLog(TAG, "   마지막 TTS 시간: 없음 (첫 TTS)")
          Debug.printLog(TAG, "   시간 간격 조건: $timeIntervalOk")
      }
      
      Debug.printLog(TAG, "🎯 최종 조건 판단:")
      Debug.printLog(TAG, "   START_DEFAULT: $shouldTriggerStart")
      Debug.printLog(TAG, "   DISTANCE: $shouldTriggerDistance (정수 km 증가 시)")

      // Exact equality with 1 means the start announcement only fires if a snapshot arrives while
      // totalDuration is exactly 1. If no call lands in that second, it is skipped.
      if (shouldTriggerStart) {
          Debug.printLog(TAG, "✅ START_DEFAULT TTS 트리거 조건 만족!")
          // The flag is set before the asynchronous chain starts, so a failed token or list fetch
          // does not cause a retry on later calls.
          hasPlayedStartTTS = true // START_DEFAULT TTS 재생 플래그 설정
          playTTSWithType(metrics, "START_DEFAULT")
      } else if (shouldTriggerDistance) {
          Debug.printLog(TAG, "✅ DISTANCE TTS 트리거 조건 만족! 누적거리 ${currentDistanceKm}km 도달")
          // The stored km is updated before playback is attempted, so a failure later in the chain
          // still counts that kilometre as announced.
          lastDistanceKm = currentDistanceKm // 현재 km 단위 거리 저장
          playTTSWithType(metrics, "DISTANCE")
      } else {
          Debug.printLog(TAG, "❌ TTS 트리거 조건 불만족")
          if (!shouldTriggerStart) Debug.printLog(TAG, "   - START_DEFAULT 조건 미달: totalDuration이 1초가 아니거나 이미 재생됨 (현재: ${totalDuration}초, hasPlayedStartTTS: $hasPlayedStartTTS)")
          if (!shouldTriggerDistance) Debug.printLog(TAG, "   - 거리 조건 미달: 새로운 정수 km 단위 미도달 (현재: ${totalDistance}m, ${currentDistanceKm}km, 마지막: ${lastDistanceKm}km)")
      }
   }

    // TTS 타입에 따른 재생
    private fun playTTSWithType(metrics: Map<String, Any?>, ttsType: String) {
        // Read only for logging here. The same metrics map is forwarded unchanged to fetchTTSList.
        val totalDuration = (metrics["totalDuration"] as? Int) ?: 0
        
        Debug.printLog(TAG, "🎵 TTS 재생 프로세스 시작")
        Debug.printLog(TAG, "🎯 TTS 타입: $ttsType")
        Debug.printLog(TAG, "⏱️ totalDuration: ${totalDuration}초")
        
        // 300초 특별 로그 강조
        if (totalDuration == 300) {
            Debug.printLog(TAG, "🚨🚨🚨 300초 TTS 재생 시도! 🚨🚨🚨")
            Debug.printLog(TAG, "🔍 300초 TTS 상태 점검:")
            Debug.printLog(TAG, "   TTS 타입: $ttsType")
            Debug.printLog(TAG, "   exerciseStartTime: $exerciseStartTime")
            Debug.printLog(TAG, "   lastTTSTime: $lastTTSTime")
            Debug.printLog(TAG, "   isPaused: $isPaused")
            Debug.printLog(TAG, "   isServiceRunning: $isServiceRunning")
            Debug.printLog(TAG, "   currentExerciseType: $currentExerciseType")
        }
        
        Debug.printLog(TAG, "📝 TTS 재생 단계:")
        Debug.printLog(TAG, "   1️⃣ refreshToken 조회")
        Debug.printLog(TAG, "   2️⃣ accessToken 재발급")
        Debug.printLog(TAG, "   3️⃣ TTS 음원 목록 조회")
        Debug.printLog(TAG, "   4️⃣ TTS 음원 재생")
        
        Debug.printLog(TAG, "🔐 1단계: refreshToken 조회 중...")
        // A missing or empty stored token ends the flow before any request is made.
        val refreshToken = getStoredRefreshToken()
        if (refreshToken == null) {
            Debug.printLog(TAG, "❌ 1단계 실패: refreshToken이 없습니다")
            return
        }
        Debug.printLog(TAG, "✅ 1단계 성공: refreshToken 조회 완료 (길이: ${refreshToken.length}자)")
        
        Debug.printLog(TAG, "🔄 2단계: accessToken 재발급 요청 중...")
        // The access token is reissued on every announcement rather than cached, so each playback
        // costs a token request before the list request.
        reissueAccessToken(refreshToken) { accessToken ->
            if (accessToken == null) {
                Debug.printLog(TAG, "❌ 2단계 실패: accessToken 재발급 실패")
                return@reissueAccessToken
            }
            
            Debug.printLog(TAG, "✅ 2단계 성공: accessToken 재발급 완료 (길이: ${accessToken.length}자)")
            Debug.printLog(TAG, "🎼 3단계: TTS 음원 목록 조회 요청 중...")
            
            // 현재 운동 데이터를 기반으로 TTS 음원 목록 조회
            fetchTTSList(accessToken, metrics, ttsType) { ttsData ->
                if (ttsData == null) {
                    Debug.printLog(TAG, "❌ 3단계 실패: TTS 음원 목록 조회 실패")
                    return@fetchTTSList
                }
                
                Debug.printLog(TAG, "✅ 3단계 성공: TTS 음원 목록 조회 완료")
                Debug.printLog(TAG, "📦 TTS 데이터 키: ${ttsData.keys}")
                Debug.printLog(TAG, "🔊 4단계: TTS 음원 재생 시작...")
                
                // Reached only when all three earlier steps produced non-null results.
                playTTSAudio(ttsData)
            }
        }
    }

    // 일시정지 TTS 재생
    private fun playPauseTTS() {
        // Unlike the trigger path, this flow takes no metrics argument. It computes fresh metrics
        // after the token is reissued, so the snapshot reflects the state when the callback runs.
        Debug.printLog(TAG, "🎵 일시정지 TTS 재생")
        val refreshToken = getStoredRefreshToken()
        if (refreshToken == null) {
            Debug.printLog(TAG, "❌ PAUSE TTS 실패: refreshToken이 없습니다")
            return
        }
        reissueAccessToken(refreshToken) { accessToken ->
            if (accessToken == null) {
                Debug.printLog(TAG, "❌ PAUSE TTS 실패: accessToken 재발급 실패")
                return@reissueAccessToken
            }
            // The metrics are computed inside the callback, after reissue has completed, not when
            // the pause was requested.
            val currentMetrics = calculateGPSMetrics()
            fetchTTSList(accessToken, currentMetrics, "PAUSE") { ttsData ->
                if (ttsData == null) {
                    Debug.printLog(TAG, "❌ PAUSE TTS 실패: TTS 음원 목록 조회 실패")
                    return@fetchTTSList
                }
                playTTSAudio(ttsData)
            }
        }
    }

    // 재개 시 TTS 재생
    private fun playRestartTTS() {
        // Follows the same token, list and play chain as the pause flow, but requests type
        // "RESTART". None of the trigger state is reset here.
        Debug.printLog(TAG, "🎵 재개 TTS 재생")
        val refreshToken = getStoredRefreshToken()
        if (refreshToken == null) {
            Debug.printLog(TAG, "❌ RESTART TTS 실패: refreshToken이 없습니다")
            return
        }
        reissueAccessToken(refreshToken) { accessToken ->
            if (accessToken == null) {
                Debug.printLog(TAG, "❌ RESTART TTS 실패: accessToken 재발급 실패")
                return@reissueAccessToken
            }
            // Fresh metrics are taken at callback time, as in the pause flow.
            val currentMetrics = calculateGPSMetrics()
            fetchTTSList(accessToken, currentMetrics, "RESTART") { ttsData ->
                if (ttsData == null) {
                    Debug.printLog(TAG, "❌ RESTART TTS 실패: TTS 음원 목록 조회 실패")
                    return@fetchTTSList
                }
                playTTSAudio(ttsData)
            }
        }
    }

    // 종료 시 TTS 재생
    private fun playEndTTS() {
        // Follows the same chain with type "END". Any failure is only logged, so the end
        // announcement may never play.
        Debug.printLog(TAG, "🎵 종료 TTS 재생")
        val refreshToken = getStoredRefreshToken()
        if (refreshToken == null) {
            Debug.printLog(TAG, "❌ END TTS 실패: refreshToken이 없습니다")
            return
        }
        reissueAccessToken(refreshToken) { accessToken ->
            if (accessToken == null) {
                Debug.printLog(TAG, "❌ END TTS 실패: accessToken 재발급 실패")
                return@reissueAccessToken
            }
            // The metrics snapshot is taken after the token reissue, so it includes any updates
            // made while that request was pending.
            val currentMetrics = calculateGPSMetrics()
            fetchTTSList(accessToken, currentMetrics, "END") { ttsData ->
                if (ttsData == null) {
                    Debug.printLog(TAG, "❌ END TTS 실패: TTS 음원 목록 조회 실패")
                    return@fetchTTSList
                }
                playTTSAudio(ttsData)
            }
        }
    }

    // 저장된 refreshToken 조회 (없거나 빈 값이면 null)
    private fun getStoredRefreshToken(): String? {
        // PreferenceUtils에서 refreshToken 조회
        val refreshToken = PreferenceUtils.getWebKeyValue(
            this,
            "refreshToken"
        )
        // Only the token length is logged, never its value.
        Debug.printLog(TAG, "🔐 refreshToken 조회 결과: ${if (refreshToken != null && refreshToken.length > 0) "존재 (길이: ${refreshToken.length}자)" else "없음"}")
        // Returns null for an empty string as well as for a missing entry, so callers only ever
        // receive a non-empty token.
        return if (refreshToken != null && refreshToken.length > 0) refreshToken else null
    }

    /*
     * Talks to a backend from inside an Android service. It can exchange a refresh token for a new
     * access token, post workout metrics to request a TTS result, and check that result before passing
     * its audio URL to downloadAndPlayAudio. Both network calls share one OkHttp client and run
     * asynchronously with enqueue. They report only through a completion callback, which gets null on
     * any failure. fetchTTSList builds a map (code, message, shouldPlayTts and an optional result)
     * whose shape is what playTTSAudio checks, and the nested result arrives there still as a
     * JSONObject because the toMap extension is shallow.
     */
    /**
     * accessToken 재발급 API 호출
     */
    private fun reissueAccessToken(refreshToken: String, completion: (String?) -> Unit) {
        Debug.printLog("###", "🔄 accessToken 재발급 API 호출")
        Debug.printLog("###", "   - URL: https://fa.stg.service.example/api/login/reissue/access/token")
        Debug.printLog("###", "   - Method: POST")
        Debug.printLog("###", "   - refreshToken 길이: ${refreshToken.length}자")
        Debug.printLog("###", "   - refreshToken 위치: Request Body")

        // The refresh token travels only in the JSON body as {"refreshToken": ...}. No
        // Authorization header is sent on this call.
        val requestBody = JSONObject().apply {
            put("refreshToken", refreshToken)
        }

        val requestBodyObj = requestBody.toString().toRequestBody(
            "application/json".toMediaType()
        )

        val request = Request.Builder()
            .url("https://fa.stg.service.example/api/login/reissue/access/token")
            .post(requestBodyObj)
            .build()

        // refreshToken 값은 로그에 남기지 않음
        Debug.printLog("###", "📦 Request Body: ${JSONObject().put("refreshToken", "***")}")
        Debug.printLog("###", "📤 accessToken 재발급 요청 전송 중...")
        // Both callbacks subtract this start time to get the elapsed milliseconds. The value of
        // duration / 1000 is integer division, so 1999 ms logs as 1.
        val startTime = System.currentTimeMillis()
        Debug.printLog("###", "⏱️ API 호출 시작 시간: $startTime")
        Debug.printLog("###", "⚙️ 설정된 타임아웃: 60초 (connect/read/write/call)")

        // The method returns at once. completion later runs on OkHttp's callback thread, with the
        // new token or with null.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val endTime = System.currentTimeMillis()
                val duration = endTime - startTime
                Debug.printLog("###", "❌ accessToken 재발급 실패: ${e.message}")
                Debug.printLog("###", "   에러 타입: ${e.javaClass.simpleName}")
                Debug.printLog("###", "   에러 메시지: ${e.message}")
                Debug.printLog("###", "   요청 URL: https://fa.stg.service.example/api/login/reissue/access/token")
                Debug.printLog("###", "   ⏱️ 호출 소요 시간: ${duration}ms")
                Debug.printLog("###", "   ⏱️ ${duration / 1000}초 후 타임아웃 발생")
                // Every network-level failure (no connection, timeout, cancellation) ends here as
                // null. So does a bad HTTP status below, so the caller cannot tell the two apart.
                completion(null)
            }

            override fun onResponse(call: Call, response: Response) {
                val endTime = System.currentTimeMillis()
                val duration = endTime - startTime
                Debug.printLog("###", "📥 accessToken 재발급 응답 수신")
                Debug.printLog("###", "   - 상태 코드: ${response.code}")
                Debug.printLog("###", "   ⏱️ 호출 소요 시간: ${duration}ms (${duration / 1000}초)")
                
                if (response.isSuccessful) {
                    // string() consumes the body, so it is read exactly once into responseBody and
                    // every later use reads that variable.
                    val responseBody = response.body?.string()
                    // 응답 본문에는 토큰이 들어 있으므로 길이만 기록
                    Debug.printLog("###", "   - 원본 응답 본문 길이: ${responseBody?.length}")
                    
                    // A missing or empty body yields null without trying to parse.
                    if (responseBody.isNullOrEmpty()) {
                        Debug.printLog("###", "   - 응답 본문이 비어있음")
                        completion(null)
                        return
                    }
                    
                    // 재발급 API 응답 파싱
                    try {
                        // The JSONObject constructor throws on text that is not a JSON object, and
                        // the catch below turns that into null.
                        val jsonResponse = JSONObject(responseBody)
                        Debug.printLog("###", "✅ 재발급 응답 JSON 파싱 성공")
                        
                        // 응답 구조 분석
                        Debug.printLog("###", "🔍 응답 구조 상세 분석:")
                        Debug.printLog("###", "   - Root 키들: ${jsonResponse.keys().asSequence().toList()}")
                        
                        // This lookup only feeds the key log. The extraction below looks result up
                        // again on its own.
                        val result = jsonResponse.optJSONObject("result")
                        if (result != null) {
                            Debug.printLog("###", "   - result 객체 키들: ${result.keys().asSequence().toList()}")
                        }
                        
                        // 새로운 accessToken 추출
                        val newAccessToken = when {
                            // getInt throws if code is present but cannot be read as a number. The
                            // catch then delivers null.
                            jsonResponse.has("code") && jsonResponse.getInt("code") == 200 -> {
                                // result 객체 내에서 accessToken 추출
                                val resultObject = jsonResponse.optJSONObject("result")
                                resultObject?.optString("accessToken")?.takeIf { it.isNotEmpty() }
                            }
                            // The fallback is used whenever code is absent or not 200. It has no
                            // emptiness check, so an empty root value is passed on as "".
                            jsonResponse.has("accessToken") -> {
                                // 루트 레벨에서 직접 accessToken 추출 (fallback)
                                jsonResponse.optString("accessToken")
                            }
                            else -> null
                        }
                        
                        Debug.printLog("###", "✅ 새로운 accessToken 추출 성공: ${newAccessToken?.take(20)}...")
                        // completion is called inside the try block. If completion itself throws,
                        // the catch calls it a second time, with null.
                        completion(newAccessToken)
                        
                    } catch (e: Exception) {
                        Debug.printLog("###", "❌ 재발급 응답 JSON 파싱 오류: ${e.message}")
                        Debug.printLog("###", "   - 예외 타입: ${e.javaClass.simpleName}")
                        Debug.printLog("###", "   - 응답 본문 길이: ${responseBody.length}")
                        completion(null)
                    }
                } else {
                    // For any non-2xx status, the body is read only for the log and the result is
                    // null.
                    val errorBody = response.body?.string()
                    Debug.printLog("###", "❌ accessToken 재발급 실패: ${response.code}")
                    Debug.printLog("###", "   - 에러 본문: $errorBody")
                    completion(null)
                }
            }
        })
    }
    
    
    /**
     * TTS 목록 조회 API 호출
     */
    private fun fetchTTSList(
        accessToken: String,
        metrics: Map<String, Any?>, 
        ttsType: String,
        completion: (Map<String, Any>?) -> Unit
    ) {
        // Returns at once, like the token call. A successful response delivers its map on the Main
        // dispatcher, while network failures and error statuses call completion with null on
        // OkHttp's callback thread.
        Debug.printLog("###", "🎼 TTS 목록 조회 API 호출")
        Debug.printLog("###", "   - URL: https://fa.stg.service.example/api/ai/tts")
        Debug.printLog("###", "   - Method: POST")
        Debug.printLog("###", "   - accessToken 길이: ${accessToken.length}자")
        
        // Keys are put in this order: ttsType, then each metrics entry, then workoutType, and a
        // later put wins. For example, ttsType "pace", metrics {"totalDistance": 3.2} and workout
        // type "RUN" give {"ttsType":"pace","totalDistance":3.2,"workoutType":"RUN"}. A metrics
        // key named ttsType would override the parameter.
        val requestBody = JSONObject().apply {
            put("ttsType", ttsType)
            
            // metrics Map의 값들을 직접 요청 body에 최상위 레벨로 추가
            metrics.forEach { (key, value) ->
                put(key, value)
            }
            
            // 운동 타입 추가
            currentWorkoutType?.let { workoutType ->
                put("workoutType", workoutType)
            }
        }

        Debug.printLog("###", "📦 TTS API Request Body 주요 항목:")
        Debug.printLog("###", "   - ttsType: $ttsType")
        // These lookups print null when the key is absent, because metrics is not required to
        // contain them.
        Debug.printLog("###", "   - totalDuration: ${metrics["totalDuration"]}")
        Debug.printLog("###", "   - totalDistance: ${metrics["totalDistance"]}")
        Debug.printLog("###", "   - workoutType: $currentWorkoutType")
        
        Debug.printLog("###", "📄 TTS API 전체 Request Body:")
        Debug.printLog("###", "┌${"─".repeat(50)}")
        Debug.printLog("###", "│ $requestBody")
        Debug.printLog("###", "└${"─".repeat(50)}")

        val requestBodyObj = requestBody.toString().toRequestBody(
            "application/json".toMediaType()
        )

        // The access token goes into a Bearer header. Content-Type is also set explicitly,
        // alongside the media type on the body.
        val request = Request.Builder()
            .url("https://fa.stg.service.example/api/ai/tts")
            .post(requestBodyObj)
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("Content-Type", "application/json")
            .build()

        Debug.printLog("###", "📋 요청 헤더:")
        Debug.printLog("###", "   Content-Type: application/json")
        Debug.printLog("###", "   Authorization: Bearer ${accessToken.take(20)}...")
        Debug.printLog("###", "📤 TTS 목록 조회 요청 전송 중...")
        val startTime = System.currentTimeMillis()
        Debug.printLog("###", "⏱️ TTS API 호출 시작 시간: $startTime")
        Debug.printLog("###", "⚙️ 설정된 타임아웃: 60초 (connect/read/write/call)")

        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val endTime = System.currentTimeMillis()
                val duration = endTime - startTime
                Debug.printLog("###", "❌ TTS 목록 조회 실패: ${e.message}")
                Debug.printLog("###", "   에러 타입: ${e.javaClass.simpleName}")
                Debug.printLog("###", "   에러 메시지: ${e.message}")
                Debug.printLog("###", "   스택 트레이스: ${e.stackTraceToString()}")
                Debug.printLog("###", "   요청 URL: https://fa.stg.service.example/api/ai/tts")
                Debug.printLog("###", "   ⏱️ 호출 소요 시간: ${duration}ms")
                Debug.printLog("###", "   ⏱️ ${duration / 1000}초 후 타임아웃 발생")
                completion(null)
            }

            override fun onResponse(call: Call, response: Response) {
                val endTime = System.currentTimeMillis()
                val duration = endTime - startTime
                Debug.printLog("###", "📥 TTS 목록 조회 응답 수신")
                Debug.printLog("###", "   - 상태 코드: ${response.code}")
                Debug.printLog("###", "   ⏱️ 호출 소요 시간: ${duration}ms (${duration / 1000}초)")
                
                if (response.isSuccessful) {
                    // Reading the body, parsing it and calling completion all move onto a
                    // coroutine on the Main dispatcher, launched in a new scope for each response.
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            val responseBody = response.body?.string()
                            Debug.printLog("###", "   - 원본 응답 본문: $responseBody")
                            
                            if (responseBody.isNullOrEmpty()) {
                                Debug.printLog("###", "   - 응답 본문이 비어있음")
                                completion(null)
                                return@launch
                            }
                            
                            val jsonResponse = JSONObject(responseBody)
                            Debug.printLog("###", "✅ JSON 파싱 성공")
                            
                            // The response is normalized into a fixed shape. A missing code
                            // becomes 0, a missing message becomes "", and a missing shouldPlayTts
                            // becomes false, while result is copied only when it is a JSON object.
                            // For example, {"code":200,"result":{...}} gives code 200, message "",
                            // shouldPlayTts false and the result object.
                            val result = JSONObject().apply {
                                put("code", jsonResponse.optInt("code", 0))
                                put("message", jsonResponse.optString("message", ""))
                                put("shouldPlayTts", jsonResponse.optBoolean("shouldPlayTts", false))
                                
                                // result 객체 처리
                                val resultObject = jsonResponse.optJSONObject("result")
                                if (resultObject != null) {
                                    put("result", resultObject)
                                }
                            }
                            
                            // toMap copies only the top level, so the result entry stays a
                            // JSONObject inside the map.
                            completion(result.toMap())
                        } catch (e: Exception) {
                            Debug.printLog("###", "❌ TTS 응답 처리 오류: ${e.message}")
                            Debug.printLog("###", "   - 예외 타입: ${e.javaClass.simpleName}")
                            completion(null)
                        }
                    }
                } else {
                    // The error body is read only for the log, and completion gets null on the
                    // callback thread.
                    val errorBody = response.body?.string()
                    Debug.printLog("###", "❌ TTS 목록 조회 실패: ${response.code}")
                    Debug.printLog("###", "   - 에러 본문: $errorBody")
                    completion(null)
                }
            }
        })
    }
    
    /**
     * TTS 오디오 재생
     */
    private fun playTTSAudio(ttsData: Map<String, Any>) {
        // Runs synchronously and gives the caller no result. Any failed check returns early, and
        // only input that passes every check reaches downloadAndPlayAudio.
        Debug.printLog("###", "🔊 TTS 오디오 재생 시작")
        Debug.printLog("###", "📦 TTS 데이터 키: ${ttsData.keys}")
        
        // 전체 데이터 분석
        Debug.printLog("###", "🔍 playTTSAudio 받은 데이터 상세 분석:")
        ttsData.forEach { (key, value) ->
            Debug.printLog("###", "   $key: ${value::class.simpleName} = $value")
        }
        
        // 0단계: code 확인
        val code = ttsData["code"] as? Int
        // The as? Int cast yields null both when code is missing and when it is not an Int, such
        // as a Long or the string "200". A null only logs a warning and lets processing continue,
        // while any Int other than 200 stops it. Maps from fetchTTSList always hold an Int here,
        // and a defaulted 0 stops at this check.
        if (code != null) {
            Debug.printLog("###", "📋 TTS API 응답 코드: $code")
            if (code != 200) {
                Debug.printLog("###", "❌ TTS API 응답 코드 오류: $code")
                return
            }
        } else {
            Debug.printLog("###", "⚠️ 응답에 code 키가 없음")
        }
        
        // 1단계: result 객체 안전하게 추출
        val result = ttsData["result"]
        Debug.printLog("###", "🔍 result 값 타입: ${result?.javaClass?.simpleName}")
        Debug.printLog("###", "🔍 result 값: $result")
        
        // Accepts either a Map or a JSONObject, and maps from fetchTTSList take the JSONObject
        // branch. In the Map branch the cast is unchecked, so the key types are not verified. The
        // JSONObject branch copies only top-level entries, in the same way as toMap.
        val resultMap = when (result) {
            is Map<*, *> -> {
                Debug.printLog("###", "✅ result는 이미 Map 타입")
                @Suppress("UNCHECKED_CAST")
                result as Map<String, Any>
            }
            is JSONObject -> {
                Debug.printLog("###", "✅ result는 JSONObject 타입, Map으로 변환")
                val map = mutableMapOf<String, Any>()
                val keys = result.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    map[key] = result.get(key)
                }
                map
            }
            else -> {
                Debug.printLog("###", "❌ result가 예상하지 못한 타입: ${result?.javaClass?.simpleName}")
                null
            }
        }
        
        // Reached when result is missing or has another type, such as a JSONArray or a string.
        if (resultMap == null) {
            Debug.printLog("###", "❌ 4단계 실패: result 키를 찾을 수 없거나 변환 실패")
            Debug.printLog("###", "📄 사용 가능한 키들:")
            ttsData.forEach { (key, value) ->
                Debug.printLog("###", "   - $key: ${value::class.simpleName} = $value")
            }
            return
        }
        
        Debug.printLog("###", "📦 result 데이터 키들: ${resultMap.keys}")
        
        // 2단계: ttsUrl 추출
        val ttsUrl = resultMap["ttsUrl"] as? String
        // ttsUrl is null here when it is missing, is JSONObject.NULL, or is any non-String value,
        // and any of these stops playback.
        if (ttsUrl == null) {
            Debug.printLog("###", "❌ 4단계 실패: result.ttsUrl을 찾을 수 없음")
            Debug.printLog("###", "📄 result 내 사용 가능한 키들:")
            resultMap.forEach { (key, value) ->
                Debug.printLog("###", "   - result.$key: ${value::class.simpleName}")
            }
            return
        }
        
        // 3단계: URL 형식 검증
        if (!ttsUrl.startsWith("http")) {
            Debug.printLog("###", "❌ URL 형식 검증 실패: HTTP/HTTPS로 시작하지 않음")
            Debug.printLog("###", "🔗 잘못된 URL: $ttsUrl")
            return
        }
        
        Debug.printLog("###", "✅ TTS URL 추출 성공: result.ttsUrl = $ttsUrl")
        Debug.printLog("###", "✅ URL 형식 검증 통과")
        
        // TTS 오디오 다운로드 후 재생
        Debug.printLog("###", "🎵 오디오 재생 시작...")
        // Only a URL that passed every check above reaches this call.
        downloadAndPlayAudio(ttsUrl)
    }

    /*
     * Plays a spoken audio clip streamed from a URL and handles incoming location fixes for a
     * foreground service that also listens to sensors. Only one MediaPlayer is kept at a time. Audio
     * focus is requested when a clip is prepared and is given back on completion, on a playback error,
     * or when setup fails. Each location fix runs the auto-resume check, adds to the metrics only
     * while the service is running and not paused, and logs a metrics map that is then passed to the
     * TTS check. The focus request, the player, lastTTSTime and the two state flags are shared across
     * these paths.
     */
    /**
     * Playback is asynchronous. This method frees the old player, configures a new one, and
     * returns after prepareAsync. Focus and start() happen later, in the prepared listener.
     */
    private fun downloadAndPlayAudio(audioUrl: String) {
        Debug.printLog("###", "⬇️ TTS 오디오 다운로드 시작")
        Debug.printLog("###", "🔗 오디오 URL: $audioUrl")

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // 오디오 환경 체크 디버깅
        val musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val musicMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val isMusicActive = audioManager.isMusicActive

        Debug.printLog("###", "🔊 오디오 환경 체크:")
        Debug.printLog("###", "   미디어 볼륨: $musicVolume/$musicMaxVolume")
        Debug.printLog("###", "   음악 활성 상태: $isMusicActive")

        // A zero volume is only logged. Playback still goes ahead.
        if (musicVolume == 0) {
            Debug.printLog("###", "⚠️ 경고: 미디어 볼륨이 0입니다!")
        }
        
        // Covers player creation, setDataSource and prepareAsync. Failures during asynchronous
        // preparation or playback reach the error listener instead.
        try {
            // 이전 MediaPlayer 정리
            mediaPlayer?.let { player ->
                Debug.printLog("###", "🧹 기존 MediaPlayer 정리 중...")
                // The inner try keeps a failure while stopping or releasing the old player from
                // aborting the new one. stop() is called only while it is playing.
                try {
                    if (player.isPlaying) {
                        player.stop()
                    }
                    player.release()
                } catch (e: Exception) {
                    Debug.printLog("###", "⚠️ 기존 MediaPlayer 정리 중 오류: ${e.message}")
                }
            }
            
            // 새로운 MediaPlayer 생성
            Debug.printLog("###", "🎬 새 MediaPlayer 생성 중...")
            // All listeners are attached before setDataSource and prepareAsync, so the prepared
            // and error callbacks are in place before preparation can finish. The field is
            // assigned only after apply returns.
            mediaPlayer = MediaPlayer().apply {
                // 미디어 스트림 타입 설정
                setAudioStreamType(AudioManager.STREAM_MUSIC)

                // 준비 완료 리스너
                setOnPreparedListener { mp ->
                    Debug.printLog("###", "✅ TTS 오디오 준비 완료!")
                    Debug.printLog("###", "🎯 AudioFocus 요청 중...")

                    // AudioFocus 요청 - TRANSIENT_MAY_DUCK 사용하여 다른 음원 볼륨만 낮춤
                    val audioAttributes = android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()

                    val focusRequest = android.media.AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                    )
                        .setAudioAttributes(audioAttributes)
                        .setWillPauseWhenDucked(false)  // 완전히 멈추지 않고 볼륨만 낮춤
                        .build()

                    // The request is stored before it is sent so that every release path abandons
                    // this exact object.
                    audioFocusRequest = focusRequest
                    // The result is only logged. start() is scheduled whether or not focus was
                    // granted.
                    val result = audioManager.requestAudioFocus(focusRequest)

                    Debug.printLog("###", "🎯 AudioFocus 요청 결과: $result")
                    Debug.printLog("###", "   타입: AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK (다른 음원 볼륨 낮춤)")

                    // start() runs 100 ms later on the main looper. lastTTSTime changes only if
                    // start() returns without throwing, so a failed start keeps the previous
                    // timestamp.
                    Handler(Looper.getMainLooper()).postDelayed({
                        Debug.printLog("###", "🔊 재생 직전 최종 체크:")
                        Debug.printLog("###", "   MediaPlayer 상태: isPlaying=${mp.isPlaying}")
                        Debug.printLog("###", "   미디어 볼륨: ${audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)}")

                        Debug.printLog("###", "🎵 MediaPlayer.start() 호출...")
                        try {
                            mp.start()
                            Debug.printLog("###", "✅ MediaPlayer.start() 성공")
                            Debug.printLog("###", "🔊 재생 시작 후 상태: isPlaying=${mp.isPlaying}")

                            // TTS 재생 시간 업데이트
                            lastTTSTime = System.currentTimeMillis()
                            Debug.printLog("###", "🕐 lastTTSTime 업데이트됨: $lastTTSTime")
                        } catch (e: Exception) {
                            Debug.printLog("###", "❌ MediaPlayer.start() 실패: ${e.message}")
                            e.printStackTrace()
                        }
                    }, 100)
                }
                
                // 재생 완료 리스너
                setOnCompletionListener { mp ->
                    Debug.printLog("###", "✅ TTS 오디오 재생 완료")
                    // Releases the finished player and clears the field before returning focus.
                    // The `?: 0` logs 0 when no request is stored.
                    mp.release()
                    mediaPlayer = null

                    // AudioFocus 반환
                    Debug.printLog("###", "🔧 AudioFocus 반환 중...")
                    val result = audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) } ?: 0
                    audioFocusRequest = null
                    Debug.printLog("###", "✅ AudioFocus 반환 완료 - 다른 음원 복원됨 (결과: $result)")
                }
                
                // 에러 리스너
                setOnErrorListener { mp, what, extra ->
                    Debug.printLog("###", "❌ TTS 오디오 재생 오류 발생!")
                    Debug.printLog("###", "   what: $what")
                    Debug.printLog("###", "   extra: $extra")
                    Debug.printLog("###", "   URL: $audioUrl")

                    // This branch only chooses a log label. Handling is the same for every error
                    // code.
                    when(what) {
                        MediaPlayer.MEDIA_ERROR_UNKNOWN -> Debug.printLog("###", "   에러 타입: MEDIA_ERROR_UNKNOWN")
                        MediaPlayer.MEDIA_ERROR_SERVER_DIED -> Debug.printLog("###", "   에러 타입: MEDIA_ERROR_SERVER_DIED")
                        else -> Debug.printLog("###", "   에러 타입: 기타 ($what)")
                    }

                    mp.release()
                    mediaPlayer = null

                    // 에러 시에도 AudioFocus 반환
                    Debug.printLog("###", "🔧 AudioFocus 반환 중...")
                    val result = audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) } ?: 0
                    audioFocusRequest = null
                    Debug.printLog("###", "✅ AudioFocus 반환 완료 - 다른 음원 복원됨 (결과: $result)")

                    // Returning true reports the error as handled, so MediaPlayer does not also
                    // call the completion listener and focus is abandoned only once.
                    true
                }
                
                // 버퍼링 진행 리스너
                setOnBufferingUpdateListener { _, percent ->
                    if (percent > 0) {
                        // Updates reporting 0 percent are not logged.
                        Debug.printLog("###", "📶 버퍼링: $percent%")
                    }
                }
                
                // 데이터 소스 설정
                Debug.printLog("###", "📡 데이터 소스 설정 중...")
                // A malformed URL or unreachable local source that throws here lands in the outer
                // catch.
                setDataSource(audioUrl)
                
                // 비동기로 준비 시작
                Debug.printLog("###", "⏳ 비동기 준비 시작...")
                prepareAsync()
            }
        } catch (e: Exception) {
            Debug.printLog("###", "❌ TTS 오디오 재생 설정 오류: ${e.message}")
            Debug.printLog("###", "❌ 오류 타입: ${e.javaClass.simpleName}")
            Debug.printLog("###", "❌ URL: $audioUrl")
            e.printStackTrace()
            // Setup failed, so the player is freed and focus is returned. Focus is normally
            // requested only after preparation, so the logged result is usually 0 here.
            mediaPlayer?.release()
            mediaPlayer = null

            // 예외 발생 시에도 AudioFocus 반환
            Debug.printLog("###", "🔧 AudioFocus 반환 중...")
            val result = audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) } ?: 0
            audioFocusRequest = null
            Debug.printLog("###", "✅ AudioFocus 반환 완료 - 다른 음원 복원됨 (결과: $result)")
        }
    }
    
    /**
     * Reads one fix, updates state through the helper calls, and logs both the raw fix and the
     * derived metrics.
     */
    private fun logLocationUpdate(location: Location) {
        // 위치 정보 수집
        val lat = location.latitude
        val lng = location.longitude
        // Missing speed and altitude fall back to 0.0. Missing bearing and accuracies fall back to
        // -1.0, so the log can print "none" for negatives while a real bearing of 0° still prints.
        val speed = if (location.hasSpeed()) location.speed.toDouble() else 0.0
        val altitude = if (location.hasAltitude()) location.altitude else 0.0
        val bearing = if (location.hasBearing()) location.bearing.toDouble() else -1.0
        val accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else -1.0
        val verticalAccuracy = if (location.hasVerticalAccuracy()) location.verticalAccuracyMeters.toDouble() else -1.0
        
        // 자동재개 체크 (항상 실행)
        checkAutoResume(location)
        
        // GPS 메트릭 업데이트 (운동 중이고 일시정지 상태가 아닐 때만)
        if (isServiceRunning && !isPaused) {
            // The gate reads isPaused only after checkAutoResume has run for this same fix.
            updateGPSMetrics(location)
        } else {
            Debug.printLog("###", "⏸️ 일시정지 상태 - GPS 메트릭 업데이트 건너뜀 (거리/고도 누적 중지)")
        }
        Debug.printLog("###", "✅ Foreground Service 위치 업데이트:")
        Debug.printLog("###", "   위도: $lat, 경도: $lng")
        // Multiplying by 3.6 converts m/s to km/h, for example 2.5 m/s becomes 9.0 km/h.
        Debug.printLog("###", "   속도: ${speed}m/s (${speed * 3.6}km/h)")
        Debug.printLog("###", "   고도: ${altitude}m, 방향: ${if (bearing >= 0.0) "${bearing}°" else "없음"}")
        Debug.printLog("###", "   수평정확도: ${if (accuracy >= 0.0) "${accuracy}m" else "없음"}")
        Debug.printLog("###", "   수직정확도: ${if (verticalAccuracy >= 0.0) "${verticalAccuracy}m" else "없음"}")
        
        // 실시간 GPS 메트릭 계산 및 로그
        val metrics = calculateGPSMetrics()
        // An empty map skips both the metrics log and the TTS check.
        if (metrics.isNotEmpty()) {
            // The safe casts fall back to 0 or 0.0 when a key is missing or holds another type.
            // For example, a Double stored under totalDistance would read as 0.
            val totalDuration = (metrics["totalDuration"] as? Int) ?: 0
            val totalDistance = (metrics["totalDistance"] as? Int) ?: 0
            val averageSpeed = (metrics["averageSpeed"] as? Double) ?: 0.0
            val averagePace = (metrics["averagePace"] as? Double) ?: 0.0
            val realtimePace = (metrics["realtimePace"] as? Double) ?: 0.0
            
            Debug.printLog("###", "📊 현재 GPS 메트릭 (실시간):")
            Debug.printLog("###", "   총 거리: ${totalDistance}m")
            // Splits seconds into minutes and seconds, for example 125 becomes 2 min 5 s.
            Debug.printLog("###", "   총 시간: ${totalDuration}초 (${totalDuration / 60}분 ${totalDuration % 60}초)")
            Debug.printLog("###", "   최고 고도: ${metrics["maxAltitude"]}m")
            Debug.printLog("###", "   누적 상승고도: ${metrics["totalAscent"]}m")
            Debug.printLog("###", "   평균 속도: ${String.format("%.2f", averageSpeed)}m/s")
            Debug.printLog("###", "   전체 평균 페이스: ${String.format("%.2f", averagePace)}min/km")
            Debug.printLog("###", "   실시간 페이스(최근10개): ${String.format("%.2f", realtimePace)}min/km")
            Debug.printLog("###", "   최고 속도: ${String.format("%.2f", (metrics["maxSpeed"] as? Double) ?: 0.0)}m/s")
            Debug.printLog("###", "   최고 페이스: ${String.format("%.2f", (metrics["maxPace"] as? Double) ?: 0.0)}min/km")
            Debug.printLog("###", "   평균 상승률: ${String.format("%.2f", (metrics["averageAscent"] as? Double) ?: 0.0)}m/min")
            // Logs the inputs beside the stored results so they can be compared. Pace in min/km is
            // (seconds/60)/(metres/1000), for example 1800 s over 5000 m gives 30/5 = 6.0. The
            // values shown as results come from the map and are not recomputed here.
            Debug.printLog("###", "   계산식 확인: 속도=${totalDistance}/${totalDuration}=${averageSpeed}, 전체페이스=${totalDuration/60.0}/${totalDistance/1000.0}=${averagePace}")
            
            // TTS 체크 및 재생
            checkAndPlayTTS(metrics)
        }
        
    }

    /*
     * Each location fix becomes a JSON record carrying position, accuracy, heading and a timestamp,
     * merged with the exercise metrics from calculateGPSMetrics. The record is stored in SQLite under
     * the current exercise number and then pushed to the WebView from a coroutine. Pause and resume
     * keep the start time and the summed pause time in fields that persist across calls. Resume adds
     * pause time only when an earlier pause recorded a start. The auto pause and resume helpers send
     * small status objects to the WebView in the same way.
     */
    /**
     * 위치 데이터 처리 (SQLite 저장 및 웹뷰 전달)
     */
    private fun sendLocationToAPI(location: Location) {
        val latitude = location.latitude
        val longitude = location.longitude
        // A fix without speed counts as 0 m/s, so speedKmh is also 0.
        val speed = if (location.hasSpeed()) location.speed.toDouble() else 0.0
        val altitude = if (location.hasAltitude()) location.altitude else 0.0
        val horizontalAccuracyMeters =
            if (location.hasAccuracy()) location.accuracy.toDouble() else -1.0
        val verticalAccuracyMeters =
            if (location.hasVerticalAccuracy()) location.verticalAccuracyMeters.toDouble() else -1.0
        // A compass value of zero or more wins over GPS bearing, e.g. compass -1 with bearing 90
        // gives 90, and neither gives -1.
        val finalHeading =
            if (lastCompassHeading >= 0f) lastCompassHeading.toDouble()
            else if (location.hasBearing()) location.bearing.toDouble() else -1.0

        val memberNo = PreferenceUtils.getWebKeyValue(baseContext, "memberNo")

        // Without a member number the fix is dropped entirely: no metrics, TTS, notification,
        // storage or WebView delivery.
        if (memberNo.isNullOrEmpty()) {
            Debug.printLog("###", "⚠️ memberNo가 없어서 처리를 건너뜁니다")
            Debug.printLog("###", "⏰ Handler 타이머가 다음 호출을 처리할 예정")
            return
        }

        // 한국 시간 기준 현재 일시
        val timeZone = TimeZone.getTimeZone("Asia/Seoul")
        // Formatted in Seoul time with no separators, so 14:05:09 on a given day ends in 140509.
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        dateFormat.timeZone = timeZone
        val currentDate = dateFormat.format(Date())

        val gpsData = JSONObject().apply {
            put("latitude", latitude)
            put("longitude", longitude)
            put("speed", speed) // m/s
            // Converts m/s to km/h, e.g. 2.5 m/s × 3.6 = 9.0 km/h.
            put("speedKmh", speed * 3.6) // km/h
            put("altitude", altitude)
            // org.json removes the key when the value is null, so a missing accuracy or heading
            // leaves the key out instead of writing null.
            put("horizontalAccuracy", if (horizontalAccuracyMeters >= 0) horizontalAccuracyMeters else null)
            put("verticalAccuracy", if (verticalAccuracyMeters >= 0) verticalAccuracyMeters else null)
            put("heading", if (finalHeading >= 0) finalHeading else null)
            put("date", currentDate)
        }

// GPS 메트릭 추가
        val metrics = calculateGPSMetrics()
        // Metric keys are written after the base fields, so a metric with the same name replaces
        // the earlier value.
        metrics.forEach { (key, value) -> gpsData.put(key, value) }

        // 메트릭 값들을 꺼내서 사용
        val totalDuration = metrics["totalDuration"] as? Int ?: 0
        val totalDistance = metrics["totalDistance"] as? Int ?: 0
        val averagePace = metrics["averagePace"] as? Double  ?: 0.0
        val realtimePace = metrics["realtimePace"] as? Double ?: 0.0
        val remainTime = metrics["remainTime"] as? Int ?: 0

        Debug.printLog("###", "🌐 GPS 메트릭:")
        Debug.printLog("###", "   totalDuration: ${totalDuration}초")
        Debug.printLog("###", "   totalDistance: ${totalDistance}m")
        Debug.printLog("###", "   averagePace: ${averagePace} min/km")

        // 🎯 API 전송용 GPS 메트릭 로깅
        Debug.printLog("###", "🌐 API 전송용 GPS 메트릭:")
        Debug.printLog("###", "   API totalDuration: ${totalDuration}초")
        Debug.printLog("###", "   API totalDistance: ${totalDistance}m")
        Debug.printLog("###", "   API averagePace: ${averagePace} min/km")
        Debug.printLog("###", "   실시간 페이스: ${realtimePace} min/km")
        Debug.printLog("###", "   remainTime: ${remainTime}초")

        // TTS 체크
        checkAndPlayTTS(metrics)

        // Read with the same fallback and passed only to the notification.
        val totalAscent = metrics["totalAscent"] as? Double ?: 0.0
        val averageSpeedKmh = metrics["averageSpeed"] as? Double ?: 0.0

        // 🎯 로컬 노티피케이션 업데이트
        updateExerciseNotification(totalDuration, totalDistance, averagePace, realtimePace, totalAscent, averageSpeedKmh, remainTime)

// 운동 관련 파라미터 추가
        Debug.printLog("###", "🔍 currentExerciseNo 상태 확인: '$currentExerciseNo'")
        Debug.printLog("###", "🔍 currentExerciseNo.isNullOrEmpty(): ${currentExerciseNo.isNullOrEmpty()}")

        // With no exercise number the key is left out of the record but delivery continues.
        currentExerciseNo?.let { currentExerciseNo ->
            gpsData.put("exerciseNo", currentExerciseNo)
        } ?: run {
            Debug.printLog("###", "⚠️ exerciseNo가 없습니다 - currentExerciseNo: '$currentExerciseNo'")
        }

        Debug.printLog("###", "🔍 currentExerciseType 상태 확인: '$currentExerciseType'")

        // The exercise type is added only when set, the same way as the exercise number.
        currentExerciseType?.let { currentExerciseType ->
            gpsData.put("exerciseType", currentExerciseType)
        } ?: run {
            Debug.printLog("###", "⚠️ exerciseType이 없습니다 - currentExerciseType: '$currentExerciseType'")
        }

        // challengeNo 별도 처리
        challengeNo?.let { challengeNo ->
            gpsData.put("challengeNo", challengeNo)
            Debug.printLog("###", "📝 challengeNo 추가: '$challengeNo'")
        }

        // 위치 데이터를 로컬 SQLite에 저장
        Debug.printLog("###", "🔍 SQLite 저장 시도 - currentExerciseNo: '$currentExerciseNo'")
        // Serialized once and reused both for the length log and for the database row.
        val jsonString = gpsData.toString()
        Debug.printLog("###", "🔍 JSON 문자열 길이: ${jsonString.length} characters")
        Debug.printLog("###", "🔍 JSON 내용 미리보기: ${jsonString.take(200)}...") // 처음 200자만 출력

        // Storage needs an exercise number, but the WebView still receives the record when it is
        // null.
        currentExerciseNo?.let { exerciseNo ->
            if (jsonString.isNotEmpty()) {
                // The Boolean result only chooses between the success and failure logs, and a
                // failed save does not stop WebView delivery.
                val saved = LocationDataDBHelper.getInstance(baseContext).saveLocationData(exerciseNo, jsonString)
                if (saved) {
                    Debug.printLog("###", "💾 SQLite에 위치 데이터 저장 완료 - exerciseNo: '$exerciseNo'")
                } else {
                    Debug.printLog("###", "❌ SQLite에 위치 데이터 저장 실패 - exerciseNo: '$exerciseNo'")
                }
            } else {
                Debug.printLog("###", "❌ JSON 문자열이 비어있음 - 저장 건너뜀")
            }
        } ?: run {
            Debug.printLog("###", "⚠️ currentExerciseNo가 null - 저장 건너뜀")
        }

        // 웹뷰로 직접 전송
        sendGpsDataToWebView(gpsData)

        // Uses the same order as finalHeading, so the logged source matches the value that was
        // sent.
        val headingSource = when {
            lastCompassHeading >= 0f -> "compass"
            location.hasBearing() -> "gps"
            else -> "none"
        }

        Debug.printLog("###", "📡 Foreground Service 위치 데이터:")
        Debug.printLog("###", "   회원번호: $memberNo")
        Debug.printLog("###", "   위치: lat=$latitude, lng=$longitude")
        Debug.printLog("###", "   속도: ${speed}m/s (${speed * 3.6}km/h)")
        Debug.printLog("###", "   고도: ${altitude}m")
        Debug.printLog(
            "###",
            "   수평정확도: ${if (horizontalAccuracyMeters >= 0) "${horizontalAccuracyMeters}m" else "없음"}"
        )
        Debug.printLog(
            "###",
            "   수직정확도: ${if (verticalAccuracyMeters >= 0) "${verticalAccuracyMeters}m" else "없음"}"
        )
        Debug.printLog(
            "###",
            "   방향: ${if (finalHeading >= 0) "${finalHeading.roundToInt()}°" else "없음"} (source: $headingSource)"
        )
    }

    /**
     * 위치 추적 일시정지
     */
    private fun pauseLocationTracking(playTts: Boolean = false) {
        Debug.printLog("###", "⏸️ 위치 추적 일시정지 (playTts: $playTts)")

        // Only the flag and timestamp change here, and location updates keep arriving.
        isPaused = true
        // A second pause before resume moves this start forward, so only the time since the later
        // call is counted.
        pauseStartTime = System.currentTimeMillis() // pause 시작 시간 기록

        Debug.printLog("###", "⏸️ pause 시작 시간 기록: $pauseStartTime")

        // 일시정지 TTS 실행
        if (playTts && (currentExerciseType == "exercise" || currentExerciseType == "challenge" || currentExerciseType == "gps")) {
            Debug.printLog("###", "🎵 일시정지 TTS 실행")
            // Plays only when the caller asks for it and the exercise type is one of the three
            // above.
            playPauseTTS()
        } else {
            Debug.printLog("###", "ℹ️ 일시정지 TTS 생략 (playTts: $playTts, exerciseType: $currentExerciseType)")
        }

        Debug.printLog("###", "✅ 위치 추적이 일시정지되었습니다 (GPS 수집은 계속, 데이터 처리 중지)")
    }

    /**
     * 위치 추적 재개
     */
    private fun resumeLocationTracking(playTts: Boolean = false, missionTime: Double? = null) {
        Debug.printLog("###", "▶️ 위치 추적 재개 (playTts: $playTts, missionTime: $missionTime)")

        // missionTime이 제공된 경우 - 새로 시작
        if (missionTime != null) {
            // A missionTime means the timer starts over from now, and earlier pause totals are
            // discarded.
            Debug.printLog("###", "🔄 missionTime 제공됨 - totalDuration 초기화")
            exerciseStartTime = System.currentTimeMillis()  // 클래스 변수에 현재 시간으로 재설정
            totalPausedDuration = 0L  // 타이머 초기화
            this@LocationForegroundService.missionTime = missionTime  // 클래스 변수에 저장
            Debug.printLog("###", "   exerciseStartTime 재설정: $exerciseStartTime")
            Debug.printLog("###", "   totalPausedDuration 초기화: 0")
            Debug.printLog("###", "   missionTime 업데이트: $missionTime")
        } else {
            // 일반 재개 - pause 시간 자동 계산
            if (pauseStartTime > 0) {
                val pauseEndTime = System.currentTimeMillis()
                // E.g. paused at 10000 and resumed at 25000 adds 15000 ms to the total.
                val thisPauseDuration = pauseEndTime - pauseStartTime
                totalPausedDuration += thisPauseDuration

                Debug.printLog("###", "⏸️ 이번 pause 시간: ${thisPauseDuration}ms (${thisPauseDuration/1000}초)")
                Debug.printLog("###", "⏸️ 누적 pause 시간: ${totalPausedDuration}ms (${totalPausedDuration/1000}초)")

                // Clearing the start keeps a repeated resume from adding the same interval twice.
                pauseStartTime = 0L
            }
        }

        // The paused flag clears on both resume paths.
        isPaused = false

        // 재개 TTS 실행
        if (playTts && (currentExerciseType == "exercise" || currentExerciseType == "challenge" || currentExerciseType == "gps")) {
            Debug.printLog("###", "🎵 재개 TTS 실행")
            playRestartTTS()
        } else {
            Debug.printLog("###", "ℹ️ 재개 TTS 생략 (playTts: $playTts, exerciseType: $currentExerciseType)")
        }

        Debug.printLog("###", "✅ 위치 추적이 재개되었습니다")
    }

    /**
     * WebView로 GPS 데이터 전송
     */
    private fun sendGpsDataToWebView(gpsData: JSONObject) {
        // The try only covers starting the coroutine, so an exception inside sendGpsDataToWebView is
        // not caught here. A new scope on Dispatchers.Default is created on each call, so the
        // success log can print before delivery happens.
        try {
            Debug.printLog("###", "🌐 웹뷰로 GPS 데이터 전달 시도")

            // SharedFlow로 전송
            CoroutineScope(Dispatchers.Default).launch {
                com.pelrerio.platform.service.sendGpsDataToWebView(gpsData)
            }

            Debug.printLog("###", "📱 전송된 GPS 데이터: $gpsData")
        } catch (e: Exception) {
            Debug.printLog("###", "❌ GPS 데이터 SharedFlow 전송 실패: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * WebView로 자동 일시정지 상태 전달
     */
    private fun notifyAutoPauseToWebView() {
        try {
            Debug.printLog("###", "🔴 WebView에 자동 일시정지 상태 전달")

            // The WebView receives status "paused" for an automatic pause.
            val data = JSONObject().apply {
                put("status", "paused")
            }

            // SharedFlow로 전송
            CoroutineScope(Dispatchers.Default).launch {
                // Launched like the GPS record, so this call returns before delivery.
                notifyAutoPauseToWebView(data)
            }

            Debug.printLog("###", "✅ 자동 일시정지 상태 전달 완료")
        } catch (e: Exception) {
            Debug.printLog("###", "❌ 자동 일시정지 상태 전달 실패: ${e.message}")
        }
    }

    /**
     * WebView로 자동 재개 상태 전달
     */
    private fun notifyAutoResumeToWebView() {
        try {
            Debug.printLog("###", "🟢 WebView에 자동 재개 상태 전달")

            val data = JSONObject().apply {
                // "ing" is the status value sent for an automatic resume.
                put("status", "ing")
            }

            // SharedFlow로 전송
            CoroutineScope(Dispatchers.Default).launch {
                notifyAutoResumeToWebView(data)
            }

            Debug.printLog("###", "✅ 자동 재개 상태 전달 완료")
        } catch (e: Exception) {
            Debug.printLog("###", "❌ 자동 재개 상태 전달 실패: ${e.message}")
        }
    }

    /*
     * Runs a location-tracking service that the rest of the app drives only through intents built in
     * the companion object. The two start helpers pack workout settings into extras and launch it as a
     * foreground service, and the pause, resume, end-speech and stop helpers send action intents or a
     * stop request to the same component. Inside the instance, the tracking flags, the exercise
     * identifiers and the last fix are shared state that the foreground-return sync reads to decide
     * what to report. That sync sends either a paused status, or an in-progress status followed by one
     * GPS snapshot that merges the latest fix with computed metrics. Nothing can bind to the service,
     * so intents are the only way in.
     */
    /**
     * 포어그라운드 복귀 시 WebView와 운동 상태 동기화
     */
    private fun syncCurrentStateToWebView() {
        // The checks below run in priority order: not running sends nothing, paused sends only the
        // status, a missing fix or exercise number sends nothing, and only otherwise are both the
        // ing status and the full snapshot delivered.
        try {
            Debug.printLog(
                "###",
                "🔄 포어그라운드 복귀 시 WebView와 운동 상태 동기화 시작"
            )

            // 서비스가 실행 중이 아니면 동기화하지 않음
            if (!isServiceRunning) {
                Debug.printLog(
                    "###",
                    "📱 운동 추적 중이 아니므로 동기화 건너뜀"
                )
                return
            }

            // 일시정지 상태 확인
            if (isPaused) {
                Debug.printLog(
                    "###",
                    "⏸️ 일시정지 상태 - 상태만 전달"
                )

                val pausedStatusData = JSONObject().apply {
                    put("status", "paused")
                }

                // The status is handed to a new coroutine on the Default dispatcher, so this
                // method returns before the paused status is actually sent.
                CoroutineScope(Dispatchers.Default).launch {
                    syncPauseStatusToWebView(pausedStatusData)
                }

                Debug.printLog(
                    "###",
                    "✅ 일시정지 상태 전달 완료"
                )
                return
            }

            // 현재 위치 정보 또는 운동 번호가 없으면 동기화하지 않음
            if (lastKnownLocation == null ||
                currentExerciseNo == null) {
                Debug.printLog(
                    "###",
                    "📱 최근 위치 정보 또는 운동 번호가 없어 동기화할 수 없음"
                )
                return
            }

            Debug.printLog(
                "###",
                "🔄 현재 운동 상태를 웹뷰와 동기화 중..."
            )

            // 1. 운동 중 상태 전달
            val ingStatusData = JSONObject().apply {
                put("status", "ing")
            }

            // The ing status goes out on a separate coroutine while the snapshot below is sent on
            // the calling thread, so the WebView may receive the snapshot before the status.
            CoroutineScope(Dispatchers.Default).launch {
                syncRunningStatusToWebView(ingStatusData)
            }

            Debug.printLog(
                "###",
                "✅ 운동 중 상태 전달 완료"
            )

            // 2. 현재 위치 정보 전달
            val location = lastKnownLocation!!
            // The null check above returns early when there is no fix, and the non-null assertion
            // on the previous line relies on that.
            val latitude = location.latitude
            val longitude = location.longitude
            // Missing readings fall back to 0.0 instead of being left out of the payload.
            val speed = if (location.hasSpeed()) location.speed.toDouble() else 0.0  // m/s 원본값
            val altitude = if (location.hasAltitude()) location.altitude else 0.0

            // This inner catch covers metric calculation, formatting and sending, so a failure
            // there is logged while the ing status launched above may still be delivered.
            try {
                // Double 타입이 필요한 부분
                val heading = if (location.hasBearing()) location.bearing.toDouble() else -1.0
                val horizontalAccuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else 0.0
                val verticalAccuracy = if (location.hasVerticalAccuracy()) location.verticalAccuracyMeters.toDouble() else 0.0

                // 계산된 GPS 지표 값 (타입이 맞지 않으면 0)
                val metrics = calculateGPSMetrics()
                // Each metric is cast to the exact boxed type expected; a value of another type,
                // e.g. totalDistance arriving as the Double 1234.5, fails the as? Int cast and
                // becomes 0 instead of throwing.
                val totalDuration = (metrics["totalDuration"] as? Int) ?: 0
                val totalDistance = (metrics["totalDistance"] as? Int) ?: 0
                val averagePace = (metrics["averagePace"] as? Double) ?: 0.0
                val realtimePace = (metrics["realtimePace"] as? Double) ?: 0.0
                val averageSpeed = (metrics["averageSpeed"] as? Double) ?: 0.0
                val remainTime = (metrics["remainTime"] as? Int) ?: 0

                // 현재 시간을 yyyyMMddHHmmss 포맷으로 생성
                val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                // The timestamp is always rendered in Asia/Seoul time whatever the device zone, so
                // a moment at 14:05:09 Seoul time ends in "140509" on any phone.
                dateFormat.timeZone = TimeZone.getTimeZone("Asia/Seoul")
                val currentTime = dateFormat.format(Date())

                // GPS 데이터 구성
                val gpsData = JSONObject().apply {
                    put("latitude", latitude)
                    put("longitude", longitude)
                    put("speed", speed)  // m/s 원본값
                    // Converts m/s to km/h by multiplying by 3.6, e.g. 2.5 m/s becomes 9.0 km/h.
                    put("speedKmh", speed * 3.6)  // km/h 추가
                    put("altitude", altitude)
                    // Bearings are never negative, so the -1.0 set when hasBearing() is false
                    // marks a missing heading; org.json's put with a null value removes the key,
                    // so the payload then has no heading at all.
                    put("heading", if (heading >= 0) heading else null)
                    put("horizontalAccuracy", horizontalAccuracy)
                    put("verticalAccuracy", verticalAccuracy)
                    put("date", currentTime)
                    // metrics 추가
                    for ((key, value) in metrics) {
                        // Every raw entry from calculateGPSMetrics is copied first, including any
                        // key that the typed puts below do not cover.
                        put(key, value)
                    }
                    put("exerciseNo", currentExerciseNo)

                    // 계산된 지표 값 전달
                    put("totalDuration", totalDuration)
                    put("totalDistance", totalDistance)
                    put("averagePace", averagePace)
                    put("realtimePace", realtimePace)
                    put("averageSpeed", averageSpeed)
                    put("remainTime", remainTime)
                }

                Debug.printLog(
                    "###",
                    "🌐 포어그라운드 복귀 시 웹뷰로 현재 운동 상태 전달"
                )
                Debug.printLog("###", "   - 경과 시간: ${totalDuration}초")
                Debug.printLog("###", "   - 현재 거리: ${totalDistance}m")
                Debug.printLog("###", "   - 평균 페이스: $averagePace min/km")
                Debug.printLog("###", "   - 실시간 페이스: $realtimePace min/km")
                Debug.printLog("###", "   - 운동 번호: $currentExerciseNo")

                // UI 업데이트
                sendGpsDataToWebView(
                    gpsData
                )

                Debug.printLog(
                    "###",
                    "✅ 포어그라운드 복귀 시 WebView 동기화 완료"
                )

            } catch (e: Exception) {
                Debug.printLog(
                    "###",
                    "❌ WebView 동기화 실패: ${e.message}"
                )
                e.printStackTrace()
            }

        } catch (e: Exception) {
            // Outer catch for failures before the snapshot is built, such as while building the
            // status objects; the method never throws to its caller.
            Debug.printLog(
                "###",
                "❌ WebView 동기화 실패: ${e.message}"
            )
            e.printStackTrace()
        }
    }

    /**
     * Required by SensorEventListener; changes in sensor accuracy have no effect here.
     */
    override fun onAccuracyChanged(
        sensor: Sensor?,
        accuracy: Int
    ) {
    }

    /**
     * A null binder means clients never receive an interface, so all control goes through the
     * intent helpers in the companion.
     */
    override fun onBind(
        intent: Intent?
    ): IBinder? {
        return null // 바인딩 없이 시작/종료 전용
    }

    companion object {
        // 상수
        private const val CHANNEL_ID = "location_service_channel"

        private const val EARTH_RADIUS = 6371000.0  // 지구 반지름 (미터)

        /**
         * The id passed to startForeground on every plain start, which keeps a single notification
         * for the service.
         */
        private const val NOTIFICATION_ID = 1002

        // Intent extras
        const val EXTRA_CYCLE = "extra_cycle"
        const val EXTRA_EXERCISE_NO = "extra_exercise_no"
        const val EXTRA_EXERCISE_TYPE = "extra_exercise_type"
        const val EXTRA_MISSION_TIME = "extra_mission_time"
        const val EXTRA_MISSION_VALUE = "extra_mission_value"
        const val EXTRA_CHALLENGE_NO = "extra_challenge_no"
        const val EXTRA_WORKOUT_TYPE = "extra_workout_type"
        const val EXTRA_GENDER = "extra_gender"
        const val EXTRA_WEIGHT = "extra_weight"
        const val EXTRA_HEIGHT = "extra_height"

        // 현재 실행 중인 서비스 인스턴스
        /**
         * Volatile so that a reference written on one thread is seen when the getter reads it on
         * another.
         */
        @Volatile
        private var instance: LocationForegroundService? = null

        // Notification
        private const val NOTIFICATION_CHANNEL_ID = "location_service_channel"

        /**
         * The when block in createExerciseNotification compares these values against the
         * lowercased workout type, so input is matched case-insensitively. Any other value,
         * including null, falls back to the running layout.
         */
        const val WORKOUT_TYPE_RUNNING = "running"
        const val WORKOUT_TYPE_HIKING = "hiking"
        const val WORKOUT_TYPE_TRAIL = "trail"
        const val WORKOUT_TYPE_CYCLE = "cycle"

        private const val TAG = "###"

        // 기존 startService 메서드
        fun startService(
            context: Context,
            cycle: Double = 5.0,
            exerciseNo: String? = null,
            exerciseType: String, // 필수 인자
            missionTime: Double? = null, // 미션 목표시간 (초 단위)
            workoutType: String? = null,
            missionValue: Double? = null, // 목표 달리기 거리 (미터)
            gender: String? = null,
            weight: Double? = null, // kg
            height: Double? = null  // cm
        ) {
            // Logs every argument, printing the numeric ones as 0 when null.
            Debug.printLog(
                "###",
                "🚀 LocationForegroundService.startService() 진입"
            )
            Debug.printLog(
                "###",
                "   cycle: ${cycle}초"
            )
            Debug.printLog(
                "###",
                "   exerciseNo: $exerciseNo"
            )
            Debug.printLog(
                "###",
                "   exerciseType: $exerciseType"
            )
            Debug.printLog(
                "###",
                "   missionTime: ${missionTime ?: 0}초"
            )
            Debug.printLog(
                "###",
                "   missionValue: ${missionValue ?: 0}m"
            )
            Debug.printLog(
                "###",
                "   workoutType: $workoutType"
            )
            Debug.printLog(
                "###",
                "   gender: $gender"
            )
            Debug.printLog(
                "###",
                "   weight: ${weight ?: 0}kg"
            )
            Debug.printLog(
                "###",
                "   height: ${height ?: 0}cm"
            )

            try {
                // Only cycle and exerciseType are always present; each nullable argument becomes
                // an extra only when non-null, so the service sees a missing key instead of a null
                // value. Numbers travel as Double extras and must be read back with the Double
                // getters.
                val intent = Intent(
                    context,
                    LocationForegroundService::class.java
                ).apply {
                    putExtra(
                        "extra_cycle",
                        cycle
                    )
                    putExtra(
                        "extra_exercise_type",
                        exerciseType
                    )  // 항상 포함
                    exerciseNo?.let {
                        putExtra(
                            "extra_exercise_no",
                            it
                        )
                    }
                    missionTime?.let {
                        putExtra(
                            "extra_mission_time",
                            it
                        )
                    }  // 미션 목표시간
                    workoutType?.let {
                        putExtra(
                            "extra_workout_type",
                            it
                        )
                    }
                    missionValue?.let {
                        putExtra(
                            "extra_mission_value",
                            it
                        )
                    }  // 거리
                    gender?.let { putExtra("extra_gender", it) }
                    weight?.let { putExtra("extra_weight", it) }
                    height?.let { putExtra("extra_height", it) }
                }

                Debug.printLog(
                    "###",
                    "📞 startForegroundService() 호출 중..."
                )
                // Under Android's rules, a service started this way must call startForeground
                // shortly after it starts; the returned ComponentName, or null, is only logged.
                val result = context.startForegroundService(intent)
                Debug.printLog(
                    "###",
                    "✅ startForegroundService() 결과: $result"
                )
            } catch (e: Exception) {
                // Any exception from building or sending the intent is logged and swallowed, so
                // callers get no sign that tracking did not start.
                Debug.printLog(
                    "###",
                    "❌ 서비스 시작 실패: ${e.message}"
                )
                Debug.printLog(
                    "###",
                    "❌ 오류 타입: ${e.javaClass.simpleName}"
                )
                e.printStackTrace()
            }
        }

        // 새로운 startServiceV2 메서드 (workoutType은 'running' 고정)
        fun startServiceV2(
            context: Context,
            cycle: Double = 5.0,
            exerciseNo: String, // 필수 인자
            exerciseType: String, // 필수 인자
            missionTime: Double? = null, // 미션 목표시간 (초 단위)
            missionValue: Double? = null, // 목표 달리기 거리 (미터)
            challengeNo: String? = null, // 챌린지 번호
            gender: String? = null,
            weight: Double? = null, // kg
            height: Double? = null  // cm
        ) {
            // Unlike startService, exerciseNo is required and always sent, workoutType is forced
            // to running, and an optional challenge number is added; the other extras share
            // startService's keys.
            Debug.printLog(
                "###",
                "🚀 LocationForegroundService.startServiceV2() 진입"
            )
            Debug.printLog(
                "###",
                "   cycle: ${cycle}초"
            )
            Debug.printLog(
                "###",
                "   exerciseNo: $exerciseNo"
            )
            Debug.printLog(
                "###",
                "   exerciseType: $exerciseType"
            )
            Debug.printLog(
                "###",
                "   missionTime: ${missionTime ?: 0}초"
            )
            Debug.printLog(
                "###",
                "   missionValue: ${missionValue ?: 0}m"
            )
            Debug.printLog(
                "###",
                "   challengeNo: $challengeNo"
            )
            Debug.printLog(
                "###",
                "   gender: $gender"
            )
            Debug.printLog(
                "###",
                "   weight: ${weight ?: 0}kg"
            )
            Debug.printLog(
                "###",
                "   height: ${height ?: 0}cm"
            )
            Debug.printLog(
                "###",
                "   workoutType: 'running' (고정)"
            )

            try {
                val intent = Intent(
                    context,
                    LocationForegroundService::class.java
                ).apply {
                    putExtra(
                        "extra_cycle",
                        cycle
                    )
                    putExtra(
                        "extra_exercise_type",
                        exerciseType
                    )  // 항상 포함
                    putExtra(
                        "extra_exercise_no",
                        exerciseNo
                    )  // 필수 값이므로 무조건 추가
                    putExtra(
                        "extra_workout_type",
                        "running"
                    )  // 고정값
                    missionTime?.let {
                        putExtra(
                            "extra_mission_time",
                            it
                        )
                    }  // 미션 목표시간
                    missionValue?.let {
                        putExtra(
                            "extra_mission_value",
                            it
                        )
                    }  // 거리
                    // Of the helpers here, only this one ever sets extra_challenge_no.
                    challengeNo?.let {
                        putExtra(
                            "extra_challenge_no",
                            it
                        )
                    }  // 챌린지 번호
                    gender?.let { putExtra("extra_gender", it) }
                    weight?.let { putExtra("extra_weight", it) }
                    height?.let { putExtra("extra_height", it) }
                }

                Debug.printLog(
                    "###",
                    "📞 startForegroundService() 호출 중..."
                )
                val result = context.startForegroundService(intent)
                Debug.printLog(
                    "###",
                    "✅ startForegroundService() 결과: $result"
                )
            } catch (e: Exception) {
                // As in startService, a failure here is only logged and never reaches the caller.
                Debug.printLog(
                    "###",
                    "❌ 서비스 시작 실패: ${e.message}"
                )
                Debug.printLog(
                    "###",
                    "❌ 오류 타입: ${e.javaClass.simpleName}"
                )
                e.printStackTrace()
            }
        }

        fun stopService(
            context: Context
        ) {
            val intent = Intent(
                context,
                LocationForegroundService::class.java
            )
            // Needs only the component, so no extras are sent; if the service is not running the
            // call has no effect.
            context.stopService(intent)
        }

        /**
         * 종료 TTS 재생 요청
         */
        fun playEndTTS(
            context: Context
        ) {
            val intent = Intent(
                context,
                LocationForegroundService::class.java
            ).apply {
                // A plain startService call with this action; if the service is already running,
                // Android delivers the intent to its start-command handling, and unlike the start
                // helpers it does not ask for a foreground start.
                action = "ACTION_END_TTS"
            }
            context.startService(intent)
        }

        /**
         * 현재 실행 중인 운동 타입 반환 (서비스가 없으면 null)
         */
        fun getCurrentExerciseType(): String? {
            // Reads the shared static reference, so it returns null while no instance is stored
            // there.
            return instance?.currentExerciseType
        }

        /**
         * 운동 일시정지
         */
        fun pauseTracking(
            context: Context
        ) {
            val intent = Intent(
                context,
                LocationForegroundService::class.java
            ).apply {
                // Sent as an action on the same component, so this string must match the one the
                // service checks when it receives the intent.
                action = "ACTION_PAUSE"
            }
            context.startService(intent)
        }

        /**
         * 운동 재개
         *
         * @param context 호출 컨텍스트
         * @param missionTime 미션 목표시간 (초 단위)
         */
        fun resumeTracking(
            context: Context,
            missionTime: Double? = null
        ) {
            val intent = Intent(
                context,
                LocationForegroundService::class.java
            ).apply {
                action = "ACTION_RESUME"
                // The optional target time is added only when non-null, under the same key the
                // start helpers use.
                missionTime?.let { putExtra("extra_mission_time", it) }
            }
            context.startService(intent)
        }
    }
}

// Extension function to convert JSONObject to Map
private fun JSONObject.toMap(): Map<String, Any> {
    // Makes a shallow copy in the order of the keys() iterator. Values stay exactly as
    // JSONObject.get returns them: nested objects and arrays remain JSONObject and JSONArray, and
    // a JSON null becomes JSONObject.NULL rather than a Kotlin null.
    val map = mutableMapOf<String, Any>()
    val keys = this.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = this.get(key)
    }
    return map
}
