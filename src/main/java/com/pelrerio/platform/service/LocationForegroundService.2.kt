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
package com.pelrerio.platform.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import com.pelrerio.platform.MainActivity
import com.pelrerio.platform.R
import com.steadyseller.basic2.utils.Debug
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Implements SensorEventListener itself, so setupCompassSensor registers this instance and
 * stopCompassSensor removes it from every sensor in one call.
 */
class LocationForegroundService : Service(), SensorEventListener {

    companion object {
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
    }

    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null
    private var sensorManager: SensorManager? = null
    private var magneticSensor: Sensor? = null
    private var accelerometerSensor: Sensor? = null
    /**
     * Only the first three values of each sensor event are copied here, which is the x/y/z size
     * that SensorManager.getRotationMatrix expects.
     */
    private var lastAccelerometerReading = FloatArray(3)
    private var lastMagnetometerReading = FloatArray(3)
    private var hasAccelerometerReading = false
    private var hasMagnetometerReading = false
    /**
     * Azimuth in degrees, normalized to the range [0, 360). It keeps its last value whenever
     * getRotationMatrix fails.
     */
    private var lastCompassHeading = 0f // 마지막 나침반 방향

    // 현재 운동 종류
    private var currentExerciseType: String? = null
    /**
     * Chooses which third metric the notification shows. currentExerciseType equal to "gps" takes
     * priority over this and shows only the remaining time.
     */
    private var currentWorkoutType: String? = null

    // 마지막으로 수신된 위치 정보
    private var lastKnownLocation: Location? = null

    /**
     * Stays null when the permission is missing or setup throws, and the acquire and release
     * methods treat null as a no-op.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * In the shown code this value only appears in a log line; the request interval is the fixed
     * 1000 ms.
     */
    private var apiCallCycle = 1.0 // 초 단위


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
                1002, // NOTIFICATION_ID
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

}
