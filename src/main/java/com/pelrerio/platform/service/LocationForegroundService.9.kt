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
package com.pelrerio.platform.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.location.Location
import android.os.IBinder
import com.steadyseller.basic2.utils.Debug
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

// Foreground location-tracking service. Re-syncs the running state to the WebView after
// the app returns to the foreground and offers companion helpers that start, stop, pause
// and resume tracking.
class LocationForegroundService : Service(),
    SensorEventListener {

    /**
     * Most recent fix held by the service; the foreground sync reads it and reports no position
     * while it is null.
     */
    private var lastKnownLocation: Location? = null
    /**
     * Exercise type of the current run, exposed to callers outside the service through the
     * companion getter.
     */
    private var currentExerciseType: String? = null
    /**
     * Attached to every GPS snapshot as exerciseNo; the sync is skipped while it is null.
     */
    private var currentExerciseNo: String? = null
    /**
     * First gate of the sync: while false, nothing at all is sent to the WebView.
     */
    private var isServiceRunning = false
    /**
     * Checked before the location: when true, only a paused status goes out, even if a fix and an
     * exercise number exist.
     */
    private var isPaused = false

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
                    sendPausedStatus(pausedStatusData)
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
                sendIngStatus(ingStatusData)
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
                val param = calculateGPSMetrics()
                // Each metric is cast to the exact boxed type expected; a value of another type,
                // e.g. totalDistance arriving as the Double 1234.5, fails the as? Int cast and
                // becomes 0 instead of throwing.
                val totalDuration = (param["totalDuration"] as? Int) ?: 0
                val totalDistance = (param["totalDistance"] as? Int) ?: 0
                val averagePace = (param["averagePace"] as? Double) ?: 0.0
                val realtimePace = (param["realtimePace"] as? Double) ?: 0.0
                val averageSpeed = (param["averageSpeed"] as? Double) ?: 0.0
                val remainTime = (param["remainTime"] as? Int) ?: 0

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
                    // param 추가
                    for ((key, value) in param) {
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
        /**
         * Volatile so that a reference written on one thread is seen when the getter reads it on
         * another.
         */
        @Volatile
        private var instance: LocationForegroundService? = null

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
