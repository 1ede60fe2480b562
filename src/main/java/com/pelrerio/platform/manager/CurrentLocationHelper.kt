package com.pelrerio.platform.manager

import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.steadyseller.basic2.utils.Debug

/**
 * 현재 위치 조회 헬퍼
 *
 * fused location 부스팅을 위해 백그라운드에서 지속적으로 GPS 업데이트 (워밍업)
 * GPS 기반의 빠르고 정확한 위치 조회
 */
object CurrentLocationHelper {

    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var lastKnownLocation: Location? = null
    private var warmupCallback: LocationCallback? = null
    private var isWarmupActive = false

    // 대기 중인 위치 요청 콜백
    private var pendingCallback: ((Location?, Exception?) -> Unit)? = null
    private var timeoutHandler: android.os.Handler? = null
    private var timeoutRunnable: Runnable? = null

    /**
     * 초기화
     */
    fun initialize(context: Context) {
        // The client is created once from the application context, so later calls with other
        // contexts reuse it.
        if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(
                context.applicationContext
            )
            Debug.printLog("###", "✅ CurrentLocationHelper 초기화 완료")
        }
    }

    /**
     * GPS 업데이트 워밍업 시작 (지속적 업데이트)
     */
    fun warmup(context: Context) {
        initialize(context)

        // This guard keeps repeated calls from registering a second continuous update stream with
        // its own callback.
        if (isWarmupActive) {
            Debug.printLog("###", "⏭️ GPS 워밍업 이미 활성화됨")
            return
        }

        Debug.printLog("###", "🌡️ CurrentLocationHelper GPS 워밍업 시작 (연속 업데이트 모드)")

        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            1000L
        ).apply {
            setMinUpdateDistanceMeters(0f)
            setMaxUpdateDelayMillis(0)
            setWaitForAccurateLocation(false)
            setMinUpdateIntervalMillis(0)
        }.build()

        warmupCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                locationResult.lastLocation?.let { location ->
                    lastKnownLocation = location
                    Debug.printLog(
                        "###",
                        "🌡️ GPS 워밍업 위치 수신 - lat: ${location.latitude}, lng: ${location.longitude}, accuracy: ${location.accuracy}m"
                    )

                    // 대기 중인 요청이 있으면 즉시 전달
                    pendingCallback?.let { callback ->
                        Debug.printLog("###", "📍 대기 중인 요청에 위치 전달")
                        // The timeout is cancelled before the caller is invoked, so a location
                        // that arrives in time is never followed by a timeout error for the same
                        // request. timeoutRunnable is always assigned whenever pendingCallback is
                        // set.
                        timeoutHandler?.removeCallbacks(timeoutRunnable!!)
                        callback(location, null)
                        // This clears the slot so that later warmup fixes don't invoke the same
                        // caller again. Each waiting request is answered at most once.
                        pendingCallback = null
                    }
                }
            }
        }

        try {
            fusedLocationClient?.requestLocationUpdates(
                locationRequest,
                warmupCallback!!,
                Looper.getMainLooper()
            )
            // The flag is set only once the request call returns without a SecurityException. A
            // permission failure therefore leaves warmup inactive, so later lookups use the
            // one-shot path.
            isWarmupActive = true
            Debug.printLog("###", "✅ GPS 워밍업 활성화됨 (연속 업데이트 중)")
        } catch (e: SecurityException) {
            Debug.printLog("###", "❌ GPS 워밍업 실패 (권한 오류): ${e.message}")
        }
    }

    /**
     * 현재 위치 조회
     *
     * @param context Context
     * @param callback 위치 또는 에러를 전달하는 콜백
     */
    fun getCurrentLocation(context: Context, callback: (Location?, Exception?) -> Unit) {
        initialize(context)

        // 워밍업 중이면 캐시된 위치 즉시 반환 (10초 이내)
        if (isWarmupActive && lastKnownLocation != null) {
            // Age is measured against the fix's own wall-clock time. For example, a fix stamped
            // 9,500 ms ago is returned as is, while one stamped 10,000 ms ago is not and falls
            // through to waiting.
            val age = System.currentTimeMillis() - lastKnownLocation!!.time
            if (age < 10000) {
                Debug.printLog("###", "📍 워밍업 캐시 위치 즉시 반환 (age: ${age}ms)")
                callback(lastKnownLocation, null)
                return
            }
        }

        // 워밍업 중이면 다음 위치 업데이트 대기
        if (isWarmupActive) {
            Debug.printLog("###", "🔄 워밍업 활성 - 다음 위치 업데이트 대기")
            // A second call before the next fix joins the earlier caller, so the next fix or the
            // timeout answers both. The earlier timeout is removed; the newest caller's 10 s count.
            val earlierCallback = pendingCallback
            pendingCallback = if (earlierCallback == null) callback else { location, error ->
                earlierCallback(location, error)
                callback(location, error)
            }

            // 10초 타임아웃 설정
            timeoutRunnable?.let { timeoutHandler?.removeCallbacks(it) }
            timeoutHandler = android.os.Handler(Looper.getMainLooper())
            timeoutRunnable = Runnable {
                // The null check keeps a timeout from firing an error after a warmup fix has
                // already answered the request and cleared the slot.
                if (pendingCallback != null) {
                    Debug.printLog("###", "⏰ 위치 조회 타임아웃")
                    pendingCallback?.invoke(null, Exception("위치 조회 시간 초과"))
                    pendingCallback = null
                }
            }
            timeoutHandler?.postDelayed(timeoutRunnable!!, 10000)
            return
        }

        // 워밍업 안 되어있으면 새 요청 (fallback)
        Debug.printLog("###", "🔄 워밍업 비활성 - 새로운 위치 요청 시작")

        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            1000L
        ).apply {
            setMinUpdateDistanceMeters(0f)
            setMaxUpdateDelayMillis(0)
            setWaitForAccurateLocation(false)
            setMinUpdateIntervalMillis(0)
        }.build()

        // 위치 업데이트 콜백
        val oneShotTimeoutHandler = android.os.Handler(Looper.getMainLooper())
        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                locationResult.lastLocation?.let { location ->
                    oneShotTimeoutHandler.removeCallbacksAndMessages(null)
                    lastKnownLocation = location
                    Debug.printLog("###", "📍 위치 조회 성공: ${location.latitude}, ${location.longitude}, accuracy: ${location.accuracy}m")
                    callback(location, null)
                }
                // 한 번 사용 후 업데이트 중지
                fusedLocationClient?.removeLocationUpdates(this)
            }
        }

        try {
            fusedLocationClient?.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
            // With no fix within 10 s, the updates are removed and the caller gets the timeout error.
            oneShotTimeoutHandler.postDelayed({
                fusedLocationClient?.removeLocationUpdates(locationCallback)
                callback(null, Exception("위치 조회 시간 초과"))
            }, 10000)
        } catch (e: SecurityException) {
            Debug.printLog("###", "❌ 위치 요청 실패 (권한 오류): ${e.message}")
            callback(null, e)
        }
    }

    /**
     * GPS 워밍업 중지
     */
    fun stopWarmup() {
        warmupCallback?.let {
            fusedLocationClient?.removeLocationUpdates(it)
            warmupCallback = null
        }
        // The flag is cleared even when no callback was registered. Cached locations stop being
        // served immediately, although lastKnownLocation itself is kept.
        isWarmupActive = false
        Debug.printLog("###", "🛑 GPS 워밍업 중지됨")
    }
}
