/*
 * Turns incoming GPS fixes into workout metrics and drives a repeating location send while the
 * service runs. setupHandlerBasedTimer posts a self-rescheduling runnable on the main looper, and
 * each tick calls handlePeriodicLocationSending. That method either resends the cached
 * lastKnownLocation or asks the fused client for its last location. When that lookup cannot
 * produce a fix, a broadcast alarm to LocationAlarmReceiver is scheduled, exact where allowed and
 * inexact otherwise. initializeGPSMetrics must run before updateGPSMetrics is fed fixes, and
 * stopLocationTracking unregisters the callbacks and logs the summary from calculateGPSMetrics.
 */
package com.pelrerio.platform.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.SensorEventListener
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.steadyseller.basic2.utils.Debug
import java.util.Locale

class LocationForegroundService : Service(), SensorEventListener {
    // Location tracking
    private var apiCallCycle = 1.0 // API 호출 간격 (초)
    /**
     * Set when a single location lookup succeeds; while it is non-null, each tick resends it
     * without asking for a new fix.
     */
    private var lastKnownLocation: Location? = null
    private var handler: Handler? = null
    /**
     * Paired with handler; both are nulled together in stopHandlerBasedTimer, so a later setup
     * builds a fresh pair.
     */
    private var periodicRunnable: Runnable? = null
    private var alarmManager: AlarmManager? = null
    private var pendingIntent: PendingIntent? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null
    /**
     * When true, each tick returns before sending anything, but the timer keeps re-arming.
     */
    private var isPaused = false

    // 운동 시작 시점부터의 위치 기록
    private var exerciseStartTime: Long = 0
    private var locationHistory = mutableListOf<Location>()
    private var totalDistance = 0.0  // 총 이동 거리 (미터)
    /**
     * Starts at negative infinity so the first altitude that passes the accuracy filter always
     * replaces it; it stays there if no fix ever passes.
     */
    private var maxAltitude = Double.NEGATIVE_INFINITY  // 최고 고도
    private var totalAscent = 0.0    // 누적 상승고도 (미터)
    /**
     * Null until the first fix with vertical accuracy of 15 m or better, so that fix adds no
     * ascent and only becomes the baseline.
     */
    private var previousAltitude: Double? = null  // 이전 위치의 고도

    // 속도 및 페이스 계산을 위한 변수들
    private var recentLocationData = mutableListOf<Pair<Location, Long>>() // 위치와 타임스탬프 (최대 60개)
    /**
     * Cap for recentLocationData; once exceeded, the oldest entry is dropped first.
     */
    private val maxRecentDataCount = 60  // 최근 위치 데이터 개수
    private var maxSpeed = 0.0         // 최고 속도 (m/s)
    /**
     * Holds the smallest positive pace seen, because a lower min/km is faster; 0.0 means none has
     * been recorded yet.
     */
    private var maxPace = 0.0          // 최고 페이스 (분/km)
    private var averageAscent = 0.0    // 평균 상승률 (m/min)
    private var lastDistanceKm = 0     // 마지막으로 확인한 거리 (km 단위)
    private var hasPlayedStartTTS = false // 시작 TTS 재생 여부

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
            if (!alarmManager?.canScheduleExactAlarms()!!) {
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
            // Keeps the list at 60 at most: the 61st add drops index 0.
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
}
