/*
 * Plays a spoken audio clip streamed from a URL and handles incoming location fixes for a
 * foreground service that also listens to sensors. Only one MediaPlayer is kept at a time. Audio
 * focus is requested when a clip is prepared and is given back on completion, on a playback error,
 * or when setup fails. Each location fix runs the auto-resume check, adds to the metrics only
 * while the service is running and not paused, and logs a metrics map that is then passed to the
 * TTS check. The focus request, the player, lastTTSTime and the two state flags are shared across
 * these paths.
 */
package com.pelrerio.platform.service

import android.app.Service
import android.content.Context
import android.hardware.SensorEventListener
import android.location.Location
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.steadyseller.basic2.utils.Debug

class LocationForegroundService : Service(), SensorEventListener {

    @Suppress("DEPRECATION")
    private var audioFocusRequest: android.media.AudioFocusRequest? = null

    /**
     * Together with isServiceRunning, this gates metric accumulation in logLocationUpdate: it
     * happens only when running is true and paused is false.
     */
    private var isPaused: Boolean = false
    private var isServiceRunning: Boolean = false

    // TTS 관련 변수들
    private var lastTTSTime: Long = 0L
    /**
     * At most one player is held. Each download replaces it, and any path that releases it also
     * sets it to null.
     */
    private var mediaPlayer: MediaPlayer? = null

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
}
