/*
 * Each location fix becomes a JSON record carrying position, accuracy, heading and a timestamp,
 * merged with the exercise metrics from calculateGPSMetrics. The record is stored in SQLite under
 * the current exercise number and then pushed to the WebView from a coroutine. Pause and resume
 * keep the start time and the summed pause time in fields that persist across calls. Resume adds
 * pause time only when an earlier pause recorded a start. The auto pause and resume helpers send
 * small status objects to the WebView in the same way.
 */
package com.pelrerio.platform.service

import android.app.Service
import android.hardware.SensorEventListener
import android.location.Location
import com.pelrerio.platform.database.LocationDataDBHelper
import com.pelrerio.platform.utils.PreferenceUtils
import com.steadyseller.basic2.utils.Debug
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class LocationForegroundService : Service(), SensorEventListener {

    // 운동 관련 상태 변수들
    private var currentExerciseNo: String? = null

    /**
     * Exactly these three values enable the pause and resume TTS; any other value, or null, skips
     * it.
     */
    private var currentExerciseType: String? = null // "exercise", "gps", "challenge"

    /**
     * Copied into each record only when non-null, separately from exerciseNo.
     */
    private var challengeNo: String? = null

    /**
     * Reset to the current time when resume receives a missionTime.
     */
    private var exerciseStartTime: Long = 0L // 운동 시작 시간
    private var isPaused: Boolean = false // 일시정지 상태
    /**
     * Zero means no pause is open, and resume adds pause time only when this is above zero.
     */
    private var pauseStartTime: Long = 0L // pause 시작 시간 (누적 계산용)
    /**
     * Grows by one interval per pause and resume pair, e.g. pauses of 15000 ms and 5000 ms give
     * 20000 ms, and is zeroed when resume receives a missionTime.
     */
    private var totalPausedDuration: Long = 0L // 총 pause 시간 (ms) - 모든 pause 구간 합계
    /**
     * Written only by resume when a missionTime argument is given.
     */
    private var missionTime: Double? = null // 재개 시 전달받은 missionTime

    // 나침반 관련 변수
    private var lastCompassHeading: Float = -1f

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
        // The try only covers starting the coroutine, so an exception inside sendGpsDataBlock is
        // not caught here. A new scope on Dispatchers.Default is created on each call, so the
        // success log can print before delivery happens.
        try {
            Debug.printLog("###", "🌐 웹뷰로 GPS 데이터 전달 시도")

            // SharedFlow로 전송
            CoroutineScope(Dispatchers.Default).launch {
                sendGpsDataBlock(gpsData)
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
                sendAutoPauseBlock(data)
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
                sendAutoResumeBlock(data)
            }

            Debug.printLog("###", "✅ 자동 재개 상태 전달 완료")
        } catch (e: Exception) {
            Debug.printLog("###", "❌ 자동 재개 상태 전달 실패: ${e.message}")
        }
    }
}
