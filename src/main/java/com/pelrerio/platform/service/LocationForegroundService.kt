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
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.media.AudioFocusRequest
import android.media.MediaPlayer
import android.os.Handler
import android.os.PowerManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationServices
import com.steadyseller.basic2.utils.Debug
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlin.Pair
import okhttp3.OkHttpClient

/**
 * 위치 추적 Foreground Service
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
    private var isServiceRunning = false
    /**
     * Set to true only after startLocationTracking returns in onStartCommand and cleared in
     * onDestroy; it keeps repeated plain starts from starting tracking twice.
     */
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
                    val extrasList: MutableSet<String?> = bundle.keySet()
                    for (key in extrasList) {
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
                    // `!isServiceRunning` block below starts tracking. Otherwise the alarm is
                    // cancelled and tracking is stopped and started so it picks up the new values,
                    // and isServiceRunning stays true.
                    if (isServiceRunning) {
                        Debug.printLog("###", "🔄 기존 알람 중지 후 새 주기로 재시작")
                        pendingIntent?.let { alarmManager?.cancel(it) }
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
        @Volatile
        private var instance: LocationForegroundService? = null
    }
}
