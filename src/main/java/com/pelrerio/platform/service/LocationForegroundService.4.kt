/*
 * Tracks a GPS workout session and turns its accumulated state into a metrics snapshot. Location
 * fixes drive checkAutoResume, which opens timed low-speed and high-speed windows to pause and
 * resume tracking automatically, while recentLocationData keeps timestamped fixes for realtime
 * pace. calculateGPSMetrics reads the shared fields (start time, pause totals, distance, altitude,
 * speed maxima, workout type and weight) to derive duration, speeds, paces, ascent rate, cadence
 * and calories, and returns them as a rounded map. Durations are only right if pauseStartTime and
 * totalPausedDuration are kept current whenever tracking pauses or resumes.
 */
package com.pelrerio.platform.service

import android.app.Service
import android.hardware.SensorEventListener
import android.location.Location
import com.pelrerio.platform.manager.LocationManager
import com.steadyseller.basic2.utils.Debug

class LocationForegroundService : Service(), SensorEventListener {

    // 운동 상태 관리 변수들
    private var isPaused: Boolean = false
    /**
     * While true, checkAutoResume never auto-resumes a paused session; an automatic pause clears
     * it first so that the auto-resume check can run later.
     */
    private var isManualPause: Boolean = false

    private var totalDistance = 0.0
    /**
     * Mission length in seconds; when null it counts as 0, so remainTime comes out as 0.
     */
    private var missionTime: Double? = null

    // 운동 시작 시간
    private var exerciseStartTime = 0L

    // 일시정지 전 정보 저장
    private var pauseStartTime = 0L
    /**
     * Milliseconds from pauses that have already ended; a pause still running is added separately
     * in calculateGPSMetrics.
     */
    private var totalPausedDuration = 0L  // 세션 전체 누적 일시정지 시간

    // 자동 일시 정지 관련 변수들
    private var isAutoPauseEnabled: Boolean = false
    /**
     * Wall-clock millisecond start of the current low-speed window, or null when no window is
     * open; it is only used while not paused.
     */
    private var lowSpeedStartTime: Long? = null
    /**
     * Start of the current high-speed window while auto-paused, or null; it is cleared on resume
     * or on any fix that is not fast enough.
     */
    private var highSpeedStartTime: Long? = null
    /**
     * Milliseconds that low speed must last before an automatic pause; autoResumeDuration plays
     * the same role for resuming.
     */
    private val autoPauseDuration: Long
    private val autoResumeDuration: Long

    // 거리 필터링을 위한 변수들
    private var recentLocationData: MutableList<Pair<Location, Long>> = mutableListOf()

    // 고도 추적 변수
    private var maxAltitude: Double = Double.NEGATIVE_INFINITY
    /**
     * Metres climbed over the session; averageAscent divides it by the moving minutes.
     */
    private var totalAscent = 0.0

    // 최고 속도 / 최고 페이스
    private var maxSpeed = 0.0
    /**
     * 0.0 means no max pace yet and is reported as 0.0 without formatting.
     */
    private var maxPace = 0.0

    // 워크아웃 타입 및 사용자 정보 추가
    private var currentWorkoutType: String? = null
    /**
     * When null or not positive, calories are reported as 0.
     */
    private var userWeight: Double? = null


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
            val calculatedPace = (totalDuration / 60.0) / (totalDistance / 1000.0)
            calculatedPace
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
        val totalSteps = when (currentWorkoutType) {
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
        return totalSteps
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
                        val autoPauseMs = this.autoPauseDuration
                        val speedStr = String.format("%.2f", currentSpeed)
                        Debug.printLog("###", "⏳ 저속 지속 중: ${lowSpeedDuration}ms / ${autoPauseMs}ms (속도: ${speedStr}m/s)")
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

}
