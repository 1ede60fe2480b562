/*
 * Turns the page's workout commands into calls on LocationForegroundService's companion helpers
 * and keeps two flags, trackingStatus and isPaused, that MainActivity and MainScreen read to tell
 * whether a workout is running or paused. The flags follow the calls made through this class, and
 * auto-pause notifications reach the newest instance through the companion's reference.
 */
package com.pelrerio.platform.manager

import android.content.Context
import com.pelrerio.platform.service.LocationForegroundService
import com.steadyseller.basic2.utils.Debug
import java.lang.ref.WeakReference

/**
 * 운동 위치 추적 관리: 페이지의 호출을 LocationForegroundService 의 companion 헬퍼로 넘기고,
 * MainScreen 이 읽는 추적/일시정지 상태를 가진다.
 */
class LocationManager(context: Context) {
    /**
     * Only the application context is kept, so the manager does not hold on to the activity that
     * created it.
     */
    private val context: Context = context.applicationContext

    // 서비스가 이미 돌고 있으면 (Activity 재생성 등) 추적 중으로 시작
    var trackingStatus = LocationForegroundService.getCurrentExerciseType() != null
        private set
    var isPaused = false
        private set

    init {
        // 서비스의 자동 일시정지/재개 알림은 마지막으로 만든 인스턴스가 받는다
        current = WeakReference(this)
    }

    fun startTracking(
        cycle: Double, exerciseNo: String?, exerciseType: String, missionTime: Double?,
        workoutType: String?, missionValue: Double?, gender: String?, weight: Double?, height: Double?
    ) {
        Debug.printLog("###", "📍 LocationManager.startTracking()")
        LocationForegroundService.startService(
            context, cycle, exerciseNo, exerciseType, missionTime, workoutType, missionValue, gender, weight, height
        )
        // The flag records the request; nothing here waits for the service to confirm it started.
        trackingStatus = true
    }

    fun startTrackingV2(
        cycle: Double, exerciseNo: String, exerciseType: String, missionTime: Double?,
        missionValue: Double?, challengeNo: String?, gender: String?, weight: Double?, height: Double?
    ) {
        Debug.printLog("###", "📍 LocationManager.startTrackingV2()")
        LocationForegroundService.startServiceV2(
            context, cycle, exerciseNo, exerciseType, missionTime, missionValue, challengeNo, gender, weight, height
        )
        trackingStatus = true
    }

    fun pauseTracking() {
        LocationForegroundService.pauseTracking(context)
        isPaused = true
    }

    fun resumeTracking(missionTime: Double? = null) {
        LocationForegroundService.resumeTracking(context, missionTime)
        // A null missionTime, the default, is passed to the service as is.
        isPaused = false
    }

    fun playEndTTS() {
        LocationForegroundService.playEndTTS(context)
    }

    fun stopTracking() {
        LocationForegroundService.stopService(context)
        // Both flags are cleared, so after a stop MainScreen no longer drops push URLs as it does
        // during a workout.
        trackingStatus = false
        isPaused = false
    }

    companion object {
        /**
         * Held weakly, so the manager of a finished activity can be collected; both notify calls
         * do nothing when it is gone or no instance exists yet.
         */
        private var current: WeakReference<LocationManager>? = null

        /** 서비스가 저속으로 자동 일시정지했을 때 호출 */
        fun notifyAutoPause() {
            current?.get()?.isPaused = true
        }

        /** 서비스가 자동 재개했을 때 호출 */
        fun notifyAutoResume() {
            current?.get()?.isPaused = false
        }
    }
}
