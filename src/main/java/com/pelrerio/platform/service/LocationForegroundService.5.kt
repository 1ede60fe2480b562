/*
 * Decides from each metrics snapshot whether to announce a workout milestone, and drives the
 * spoken-announcement flows for start, each whole kilometre, pause, restart and end. Every flow
 * runs the same chain: read the stored refresh token, exchange it for an access token, ask for a
 * TTS list for the given type and metrics, then play the returned data. Each step runs inside the
 * previous step's callback, and a null at any step logs and stops the chain silently. The trigger
 * check reads and updates shared state: the exercise start time, the exercise type, the
 * start-played flag and the last announced kilometre.
 */
package com.pelrerio.platform.service

import android.app.Service
import android.hardware.SensorEventListener
import com.pelrerio.platform.utils.PreferenceUtils
import com.steadyseller.basic2.utils.Debug

// This file shows part 5 of 9 of the LocationForegroundService class. It holds the
// text-to-speech trigger checks, the spoken playback flows and the stored refresh
// token lookup. The members used here that are declared in other parts are:
//   private fun calculateGPSMetrics(): Map<String, Any?>
//   private fun reissueAccessToken(refreshToken: String, completion: (String?) -> Unit)
//   private fun fetchTTSList(accessToken: String, metrics: Map<String, Any?>, ttsType: String, completion: (Map<String, Any?>?) -> Unit)
//   private fun playTTSAudio(ttsData: Map<String, Any?>)
class LocationForegroundService : Service(), SensorEventListener {

    companion object {
        private const val TAG = "###"
    }

    /**
     * A value of 0 means no workout is running, and checkAndPlayTTS then returns before any
     * trigger is evaluated.
     */
    private var exerciseStartTime: Long = 0L // 운동 시작 시각
    private var currentExerciseType: String? = null // 현재 운동 유형
    private var currentWorkoutType: String? = null
    private var isServiceRunning: Boolean = false // Track if service is running
    private var isPaused: Boolean = false // Track pause state
    /**
     * A value of 0 means no announcement time is recorded, which checkAndPlayTTS treats as the
     * interval having passed.
     */
    private var lastTTSTime: Long = 0L
    /**
     * Measured in milliseconds and compared against the difference of two
     * System.currentTimeMillis() readings.
     */
    private val ttsMinInterval = 60000L // 최소 60초 간격

    // TTS 트리거 관련 변수들
    private var hasPlayedStartTTS = false // START_DEFAULT TTS 재생 여부
    /**
     * Only increases when a DISTANCE announcement fires, so each whole kilometre is announced at
     * most once.
     */
    private var lastDistanceKm = 0 // 마지막으로 TTS가 재생된 거리 (km) - 정수로 저장

    /**
     * Returns (0.50, 0.50) for every workoutType, so the argument does not change the result.
     */
    private fun getSpeedThresholds(workoutType: String): Pair<Double, Double> {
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
}
