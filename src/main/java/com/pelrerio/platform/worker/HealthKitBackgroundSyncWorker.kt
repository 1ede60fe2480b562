/*
 * Runs a WorkManager job that reads new exercise sessions from the Samsung Health data SDK, turns
 * them into one JSON object, zips it and uploads it to a presigned URL from the backend. doWork
 * follows a fixed sequence: it checks read permissions, which also opens the health data store
 * kept in healthDataStore. It then reads the stored refresh token, exchanges it for an access
 * token, asks the backend for an anchor, and finally reads, converts and uploads sessions. The
 * anchor is a data uid: the end time of its session, plus one second, starts the read window, and
 * without it the window starts at local midnight today. OkHttp callbacks are bridged into the
 * coroutine with suspendCoroutine, and each session's route is folded into GPS points carrying
 * running distance, climb, speed and pace.
 */
package com.pelrerio.platform.worker

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.pelrerio.platform.utils.PreferenceUtils
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.HealthDataStore
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.data.entries.ExerciseLocation
import com.samsung.android.sdk.health.data.data.entries.ExerciseSession
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import com.samsung.android.sdk.health.data.request.IdFilter
import com.samsung.android.sdk.health.data.request.LocalTimeFilter
import com.samsung.android.sdk.health.data.request.LocalTimeGroup
import com.samsung.android.sdk.health.data.request.LocalTimeGroupUnit
import com.samsung.android.sdk.health.data.request.Ordering
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Samsung Health 백그라운드 동기화를 위한 Worker
 * 주기적으로 새로운 운동 데이터가 있는지 확인하고 동기화
 */
class HealthKitBackgroundSyncWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * schedulePeriodicWork and cancelWork share WORK_NAME, so the periodic job can be found and
     * cancelled by that name. runImmediateSync enqueues an unnamed request instead.
     */
    companion object {
        private const val TAG = "[HTK]HealthKitBackgroundSyncWorker"
        private const val WORK_NAME = "HealthKitBackgroundSync"
        
        /**
         * 백그라운드 작업을 스케줄링하는 함수
         */
        fun schedulePeriodicWork(context: Context) {
            // Both the periodic and the one-time request wait for a connected network, because
            // every step after the permission check talks to the backend or the upload URL.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)  // 네트워크 연결 필요
                .build()

            // 15분마다 실행되는 주기적 작업
            val periodicWorkRequest = PeriodicWorkRequestBuilder<HealthKitBackgroundSyncWorker>(
                15, TimeUnit.MINUTES  // 15분마다 실행
            )
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    10000, TimeUnit.MILLISECONDS  // 10초 후 재시도
                )
                .build()

            // KEEP leaves an already enqueued job with the same name, and its schedule, untouched,
            // so calling this on every app start does not restart the timer. Fifteen minutes is
            // the shortest interval WorkManager allows for periodic work.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,  // 기존 작업이 있으면 유지
                periodicWorkRequest
            )

            Log.d(TAG, "HealthKit 백그라운드 동기화 작업이 스케줄링되었습니다 (15분 주기)")
        }
        
        /**
         * 즉시 동기화를 실행하는 함수
         */
        fun runImmediateSync(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // This request has no unique name, so it runs beside the periodic job rather than
            // replacing it, and cancelWork does not cancel it.
            val oneTimeWorkRequest = OneTimeWorkRequestBuilder<HealthKitBackgroundSyncWorker>()
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueue(oneTimeWorkRequest)

            Log.d(TAG, "HealthKit 즉시 동기화 작업이 실행됩니다")
        }

        /**
         * 백그라운드 작업을 취소하는 함수
         */
        fun cancelWork(context: Context) {
            // Cancels only work enqueued under WORK_NAME, which is the periodic job.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            Log.d(TAG, "HealthKit 백그라운드 동기화 작업이 취소되었습니다")
        }
    }

    /**
     * Set in checkHealthPermissions, which doWork calls before any other step. The reading helpers
     * use it directly, so calling them before that step would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var healthDataStore: HealthDataStore
    private val gson = Gson()
    /**
     * One client per worker instance, with default settings. Every backend request and the archive
     * upload go through it.
     */
    private val httpClient = OkHttpClient()

    /**
     * Steps run strictly in order because each needs the previous one's output. A missing
     * permission or refresh token ends the run as success, with nothing to retry. A failed token
     * reissue, a failed sync or any thrown exception ends it as failure. For periodic work, either
     * result still leaves the next period scheduled.
     */
    override suspend fun doWork(): Result {
        Log.d(TAG, "HealthKit 백그라운드 동기화 시작")
        
        try {
            Log.d(TAG, "1단계: Samsung Health 권한 확인 중...")
            // 권한 확인
            val hasPermissions = checkHealthPermissions()
            Log.d(TAG, "1단계 완료: 권한 상태 = $hasPermissions")
            if (!hasPermissions) {
                Log.w(TAG, "Samsung Health 권한 없음 - 동기화 중단")
                // Returning success here keeps an ungranted permission from being reported as a
                // failed run.
                return Result.success() // 권한이 없어도 성공으로 처리
            }

            Log.d(TAG, "2단계: refreshToken 확인 중...")
            // 저장된 토큰 가져오기
            val refreshToken = PreferenceUtils.getWebKeyValue(
                applicationContext,
                "refreshToken"
            )
            Log.d(TAG, "2단계 완료: refreshToken = ${if (!refreshToken.isNullOrEmpty()) "있음" else "없음"}")
            
            // isNullOrEmpty treats a missing key and a stored empty value alike; both end the run
            // as success.
            if (refreshToken.isNullOrEmpty()) {
                Log.w(TAG, "refreshToken 없음 - 동기화 중단")
                return Result.success()
            }

            Log.d(TAG, "3단계: accessToken 발급 중...")
            // accessToken 재발급
            val accessToken = reissueAccessToken(refreshToken)
            Log.d(TAG, "3단계 완료: accessToken = ${if (accessToken != null) "성공" else "실패"}")
            if (accessToken == null) {
                Log.e(TAG, "accessToken 발급 실패 - 동기화 중단")
                return Result.failure()
            }

            Log.d(TAG, "4단계: anchor 값 조회 중...")
            // 마지막 동기화 시점 조회
            val anchor = fetchAnchorValue(accessToken)
            Log.d(TAG, "4단계 완료: Anchor = ${if (anchor != null) "있음($anchor)" else "없음"}")

            Log.d(TAG, "5단계: Samsung Health 데이터 동기화 시작...")
            // Samsung Health 데이터 동기화
            val syncSuccess = syncHealthKitData(accessToken, anchor)
            Log.d(TAG, "5단계 완료: 동기화 결과 = $syncSuccess")
            
            return if (syncSuccess) {
                Log.d(TAG, "✅ HealthKit 백그라운드 동기화 성공")
                Result.success()
            } else {
                Log.e(TAG, "❌ HealthKit 백그라운드 동기화 실패")
                Result.failure()
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ HealthKit 백그라운드 동기화 중 오류 발생: ${e.message}", e)
            return Result.failure()
        }
    }

    /**
     * Samsung Health 권한 확인
     */
    private suspend fun checkHealthPermissions(): Boolean {
        // Opening the store here is what initialises healthDataStore for the rest of the run. Any
        // exception, including a failed store connection, is reported as missing permission and so
        // leads to a successful, empty run.
        try {
            Log.d(TAG, "Samsung Health 스토어 연결 시도...")
            // Samsung Health 스토어 연결
            healthDataStore = HealthDataService.getStore(applicationContext)
            Log.d(TAG, "Samsung Health 스토어 연결 성공")

            Log.d(TAG, "운동 데이터 및 위치 데이터 권한 확인 중...")
            // 운동 데이터 및 위치 데이터 읽기 권한 확인
            val exercisePermission = Permission.of(DataTypes.EXERCISE, AccessType.READ)
            val locationPermission = Permission.of(DataTypes.EXERCISE_LOCATION, AccessType.READ)
            val permissions = setOf(exercisePermission, locationPermission)
            
            Log.d(TAG, "권한 조회 API 호출...")
            // The SDK returns the subset of the requested permissions that are granted, and each
            // Permission value is then checked for membership separately.
            val grantedPermissions = healthDataStore.getGrantedPermissions(permissions)
            Log.d(TAG, "권한 조회 완료: 전체 ${permissions.size}개 중 ${grantedPermissions.size}개 승인")
            
            val hasExercisePermission = grantedPermissions.contains(exercisePermission)
            val hasLocationPermission = grantedPermissions.contains(locationPermission)
            
            Log.d(TAG, "Samsung Health 운동 데이터 권한: ${if (hasExercisePermission) "✅ 있음" else "❌ 없음"}")
            Log.d(TAG, "Samsung Health 운동 위치 데이터 권한: ${if (hasLocationPermission) "✅ 있음" else "❌ 없음"}")
            
            // Both read permissions are required; if only one of them is granted, the result is
            // false.
            val allPermissions = hasExercisePermission && hasLocationPermission
            Log.d(TAG, "전체 권한 상태: ${if (allPermissions) "✅ 모든 권한 있음" else "❌ 일부 권한 없음"}")
            
            return allPermissions
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Samsung Health 권한 확인 중 오류: ${e.message}", e)
            return false
        }
    }

    /**
     * accessToken 재발급
     */
    private suspend fun reissueAccessToken(refreshToken: String): String? {
        // suspendCoroutine suspends until one of the OkHttp callbacks resumes the continuation.
        // Each path in the callbacks resumes it once, with the token or with null. enqueue runs
        // the call on OkHttp's dispatcher, so the coroutine waits without blocking a thread.
        return suspendCoroutine { continuation ->
            Log.d(TAG, "AccessToken 재발급 시작...")
            
            // The request body is a JSON object with the single field refreshToken.
            val jsonBody = JSONObject().apply {
                put("refreshToken", refreshToken)
            }
            
            val requestBody = jsonBody.toString().toRequestBody("application/json".toMediaType())
            
            val request = Request.Builder()
                .url("https://api.stage.example/api/login/reissue/access/token")
                .post(requestBody)
                .build()

            Log.d(TAG, "AccessToken API 호출: https://api.stage.example/api/login/reissue/access/token")
            
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "AccessToken 발급 네트워크 오류: ${e.message}", e)
                    continuation.resume(null)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // string() consumes and closes the body, so it is read once here and
                        // reused below.
                        val responseBody = response.body?.string()
                        Log.d(TAG, "AccessToken API 응답 코드: ${response.code}")
                        
                        if (response.isSuccessful && !responseBody.isNullOrEmpty()) {
                            val jsonResponse = JSONObject(responseBody)
                            // optString returns an empty string rather than throwing when
                            // accessToken is absent, and that string is passed back to doWork as
                            // is.
                            val newAccessToken = jsonResponse.optString("accessToken")
                            Log.d(TAG, "AccessToken 재발급 성공: ${if (newAccessToken.isNotEmpty()) "토큰 받음" else "토큰 없음"}")
                            continuation.resume(newAccessToken)
                        } else {
                            Log.e(TAG, "AccessToken 재발급 실패: 응답 코드 ${response.code}")
                            continuation.resume(null)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "AccessToken 응답 파싱 오류: ${e.message}", e)
                        continuation.resume(null)
                    }
                }
            })
        }
    }

    /**
     * 마지막 동기화 시점(anchor) 조회
     */
    private suspend fun fetchAnchorValue(accessToken: String): String? {
        // Uses the same callback-to-coroutine bridge as reissueAccessToken; every path resumes
        // with the anchor string or null.
        return suspendCoroutine { continuation ->
            Log.d(TAG, "Anchor 값 조회 시작...")
            
            val request = Request.Builder()
                .url("https://api.stage.example/api/exercise/anchor")
                .addHeader("Authorization", "Bearer $accessToken")
                .get()
                .build()

            Log.d(TAG, "Anchor API 호출: https://api.stage.example/api/exercise/anchor")
            
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "Anchor 조회 네트워크 오류: ${e.message}", e)
                    continuation.resume(null)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val responseBody = response.body?.string()
                        Log.d(TAG, "Anchor API 응답 코드: ${response.code}")
                        Log.d(TAG, "Anchor API 응답 본문: $responseBody")
                        
                        // A non-2xx code or an empty body resumes with null, which doWork treats
                        // as no anchor, so syncing starts from today.
                        if (response.isSuccessful && !responseBody.isNullOrEmpty()) {
                            val jsonResponse = JSONObject(responseBody)
                            // Keys are checked in this order: top-level anchorValue, then anchor,
                            // then anchorValue and anchor inside an object under data.
                            val anchor = when {
                                jsonResponse.has("anchorValue") -> jsonResponse.optString("anchorValue")
                                jsonResponse.has("anchor") -> jsonResponse.optString("anchor")
                                // If data is present but is not a JSON object, optJSONObject
                                // returns null and this branch yields null.
                                jsonResponse.has("data") -> {
                                    val dataObj = jsonResponse.optJSONObject("data")
                                    dataObj?.optString("anchorValue", null) ?: dataObj?.optString("anchor")
                                }
                                else -> null
                            }
                            Log.d(TAG, "Anchor 조회 성공: ${if (anchor != null) "값 받음($anchor)" else "값 없음"}")
                            // The anchor travels on as a plain string and is later used as a data
                            // uid in the health store.
                            continuation.resume(anchor)
                        } else {
                            Log.w(TAG, "Anchor 조회 실패: 응답 코드 ${response.code}")
                            continuation.resume(null)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Anchor 응답 파싱 오류: ${e.message}", e)
                        continuation.resume(null)
                    }
                }
            })
        }
    }

    /**
     * Samsung Health에서 새로운 운동 데이터를 수집하여 동기화
     */
    private suspend fun syncHealthKitData(accessToken: String, anchorId: String?): Boolean {
        // Builds the read window, reads exercise records in ascending time order, converts them
        // and uploads the result. Any exception returns false, which doWork reports as failure.
        try {
            // 조회 시작 날짜 및 시간 설정
            val endDateTime = LocalDateTime.now()
            // Choosing the window start: with no anchor, or with an anchor whose session cannot be
            // found, the window starts at local midnight today. Otherwise it starts one second
            // after the anchor session ended. Example: a run at 14:20 with an anchor session that
            // ended at 09:30:00 reads from 09:30:01 to 14:20; without an anchor it reads from
            // 00:00 to 14:20.
            val startDateTime = if (anchorId == null) {
                // 마지막 시점이 없으면 오늘 날짜로 만들기
                endDateTime.toLocalDate().atStartOfDay().also {
                    Log.d(TAG, "오늘 날짜 운동 기록 조회: $it")
                }
            } else {
                val anchorDateTime = getAnchorDateTime(anchorId)
                if (anchorDateTime != null) {
                    // The extra second moves the start just past the end of the anchor session
                    // itself.
                    anchorDateTime.plusSeconds(1).also {
                        Log.d(TAG, "Anchor 기반 운동 기록 조회 ($anchorDateTime + 1초부터): $it")
                    }
                } else {
                    // anchor ID로 데이터를 찾을 수 없는 경우, 오늘 날짜로 fallback
                    endDateTime.toLocalDate().atStartOfDay().also {
                        Log.w(TAG, "Anchor ID로 데이터를 찾을 수 없음 - 오늘부터 조회: $it")
                    }
                }
            }
            
            // 시간 필터 생성
            val localTimeFilter = LocalTimeFilter.of(startDateTime, endDateTime)

            // Samsung Health에서 운동 데이터 조회를 위한 요청 생성
            val request = DataTypes.EXERCISE.readDataRequestBuilder
                .setLocalTimeFilter(localTimeFilter)
                .setOrdering(Ordering.ASC)  // 시간 오름차순 정렬
                .build()
                
            // 실제 데이터 읽기 실행
            val response = healthDataStore.readData(request)
            
            // An empty window returns true without calling the upload endpoints.
            if (response.dataList.isEmpty()) {
                Log.d(TAG, "동기화할 운동 데이터 없음")
                return true
            }

            Log.d(TAG, "조회된 운동 데이터: ${response.dataList.size}개")

            // Samsung Health 데이터를 JSON 형식으로 변환
            val workoutData = processWorkoutData(response.dataList, startDateTime, endDateTime)
            
            // 압축된 파일로 변환하여 업로드
            return compressAndUploadData(workoutData, accessToken)
            
        } catch (e: Exception) {
            Log.e(TAG, "Samsung Health 데이터 동기화 중 오류: ${e.message}")
            return false
        }
    }

    /**
     * anchor ID로부터 해당 운동 기록의 종료 시간을 조회
     */
    private suspend fun getAnchorDateTime(anchorId: String): LocalDateTime? {
        // Looks up the record by data uid and returns its first session's end time as Asia/Seoul
        // local time. It returns null when there is no record, no sessions field or no session, or
        // when an exception occurs, which makes the caller fall back to today.
        return try {
            Log.d(TAG, "Anchor ID로 운동 기록 조회: $anchorId")
            
            // anchor ID (DataUid)로 운동 데이터 조회
            val readRequest = DataTypes.EXERCISE.readDataRequestBuilder
                .setIdFilter(IdFilter.fromDataUid(anchorId))
                .build()
            
            // Only the first returned record is read.
            val result = healthDataStore.readData(readRequest)
            
            if (result.dataList.isNotEmpty()) {
                val anchorData = result.dataList[0]
                
                // ExerciseSession에서 종료 시간 추출
                val sessionsField = DataTypes.EXERCISE.allFields.find { it.name == "sessions" }
                if (sessionsField != null) {
                    val sessions = anchorData.getValue(sessionsField) as? List<*>
                    val session = sessions?.firstOrNull() as? ExerciseSession
                    
                    if (session != null) {
                        // The Instant is turned into a LocalDateTime so it can bound the same kind
                        // of zone-less window that syncHealthKitData builds from
                        // LocalDateTime.now().
                        val endDateTime = LocalDateTime.ofInstant(
                            session.endTime,
                            ZoneId.of("Asia/Seoul")
                        )
                        Log.d(TAG, "Anchor 운동 기록의 종료 시간: $endDateTime")
                        return endDateTime
                    }
                }
            }
            
            Log.w(TAG, "Anchor ID '$anchorId'로 운동 기록을 찾을 수 없음")
            null
            
        } catch (e: Exception) {
            Log.e(TAG, "Anchor 기반 시간 조회 중 오류: ${e.message}")
            null
        }
    }

    /**
     * Samsung Health 운동 데이터를 JSON 형식으로 변환
     */
    private suspend fun processWorkoutData(
        dataList: List<HealthDataPoint>,
        startDateTime: LocalDateTime,
        endDateTime: LocalDateTime
    ): JSONObject {
        // 결과 데이터를 담을 리스트
        val workouts = mutableListOf<JSONObject>()
        
        // 날짜 포맷 정의 (ISO 형식)
        val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
        
        // 각 운동 세션 데이터 처리
        for (dataPoint in dataList) {
            // Each data point is converted on its own. An exception, or a point without a readable
            // first session, skips that point and keeps the rest.
            try {
                // 사용 가능한 모든 Exercise 필드 확인
                val exerciseFields = DataTypes.EXERCISE.allFields
                Log.d(TAG, "사용 가능한 Exercise 필드들: ${exerciseFields.map { it.name }}")
                
                // Exercise 데이터에서 ExerciseSession 추출
                val sessionsField = exerciseFields.find { it.name == "sessions" }
                val sessions = if (sessionsField != null) {
                    dataPoint.getValue(sessionsField) as? List<*>
                } else null
                // Only the first session of each record is used; later entries in the same list
                // are not read.
                val session = sessions?.firstOrNull() as? ExerciseSession ?: continue
                
                // ExerciseSession의 세부 필드 확인
                Log.d(TAG, "🔍 ExerciseSession.route 존재 여부: ${session.route != null}")
                Log.d(TAG, "🔍 ExerciseSession.route 타입: ${session.route?.javaClass?.simpleName}")
                
                // Route 데이터 상세 정보 로그
                if (session.route != null) {
                    Log.d(TAG, "🔍 Route 데이터 크기: ${session.route?.size}")
                    Log.d(TAG, "🔍 Route 데이터 내용: ${session.route}")
                } else {
                    Log.w(TAG, "⚠️ Route 데이터가 null입니다 - GPS 데이터 없음")
                }

                // GPS 경로 데이터 파싱 (있다면)
                val gpsDataArray = parseRouteData(session.route, session)
                Log.d(TAG, "📍 운동 ID: ${dataPoint.uid}, GPS 포인트 개수: ${gpsDataArray.length()}")
                
                // 만약 GPS 데이터가 없다면 추가 디버그 정보
                if (gpsDataArray.length() == 0) {
                    Log.w(TAG, "⚠️ GPS 데이터가 비어있습니다 - 운동 타입: ${session.exerciseType}")
                }
                
                // 걸음수 데이터 조회
                val stepCount = getStepCountForExercise(session)
                
                // 운동 타입 변환
                val workoutType = mapExerciseType(session.exerciseType?.toString()?.lowercase() ?: "unknown")
                
                // 시작/종료 시간 변환
                val startTime = session.startTime.atZone(ZoneId.of("Asia/Seoul"))
                // Instants are rendered as Seoul wall-clock time, with the +09:00 offset appended
                // as text. For example, 00:30 UTC is written as 09:30:00+09:00.
                val endTime = session.endTime.atZone(ZoneId.of("Asia/Seoul"))
                
                // 거리 변환 (미터)
                val distance = session.distance?.toInt() ?: 0
                
                // 속도 계산 (km/h)
                val durationHours = session.duration.seconds / 3600.0
                // Speed in km/h from metres and seconds: 5000 m over 1800 s is 0.5 h, and 5 km /
                // 0.5 h gives 10 km/h, so the pace is 60 / 10 = 6 min/km. Zero duration or zero
                // speed gives 0.0 instead of a division by zero. The distance above is truncated
                // to whole metres, and a null distance becomes 0.
                val averageSpeed = if (durationHours > 0) (distance / 1000.0) / durationHours else 0.0
                
                // 페이스 계산 (분/km)
                val pace = if (averageSpeed > 0) 60.0 / averageSpeed else 0.0

                Log.v(TAG, session.toString())
                
                // JSON 객체로 변환 (Map 대신 JSONObject 사용)
                val workoutData = JSONObject().apply {
                    put("workoutActivityType", workoutType)
                    put("os", "A")
                    put("duration", session.duration.seconds)  // duration 직접 사용
                    put("totalEnergyBurned", session.calories)
                    put("totalDistance", distance)
                    put("startDate", startTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "+09:00")
                    put("endDate", endTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "+09:00")
                    put("source", "Samsung Health")
                    put("device", "Samsung Device")
                    put("uuid", dataPoint.uid)
                    // uuid and anchor both carry the data uid, the same kind of value that
                    // getAnchorDateTime looks up on a later run.
                    put("anchor", dataPoint.uid)  // anchor용으로 UID 사용
                    put("steps", stepCount)
                    put("cadence", session.meanCadence ?: 0.0)
                    put("averagePower", session.meanPower ?: 0.0)  // meanPower 사용
                    put("avgSpeed", averageSpeed)
                    // Multiplying by 3.6 converts metres per second to km/h, so 3.0 becomes 10.8;
                    // a null maxSpeed gives 0.0.
                    put("maxSpeed", (session.maxSpeed ?: 0.0f) * 3.6)
                    put("minSpeed", 0.0)
                    put("avgPace", pace)
                    put("maxPace", session.maxRpm)  // maxRpm 사용
                    put("minPace", null)
                    // Heart-rate values are written as the SDK returns them, with no default
                    // applied.
                    put("averageHeartRate", session.meanHeartRate)
                    put("maxHeartRate", session.maxHeartRate)
                    put("minHeartRate", 0.0)
                    
                    // GPS 데이터에서 계산된 고도 통계
                    val altitudeStats = calculateAltitudeData(gpsDataArray)

                    // 1. 최소 고도: GPS에서 계산
                    put("minAltitude", altitudeStats["minAltitude"])
                    
                    // 2. 최대 고도: GPS에서 계산
                    put("maxAltitude", altitudeStats["maxAltitude"])
                    
                    // 3. 평균 고도: GPS에서 계산
                    put("avgAltitude", altitudeStats["avgAltitude"])
                    
                    // 4. 고도 상승: Samsung session altitudeGain 우선, GPS 계산값을 backup
                    put("elevationGain", session.altitudeGain ?: altitudeStats["elevationGain"])
                    
                    // GPS 위치 데이터 배열 (Route 데이터)
                    put("gpsData", gpsDataArray)
                }
                // Only points that reach this line count toward totalCount.
                workouts.add(workoutData)
                
            } catch (e: Exception) {
                Log.w(TAG, "운동 데이터 처리 중 오류: ${e.message}")
                continue
            }
        }
        
        // 메인 JSON 객체 생성
        val memberNo = PreferenceUtils.getWebKeyValue(applicationContext, "memberNo") ?: ""
        Log.d(TAG, "memberNo 조회 완료: '$memberNo'")
        
        return JSONObject().apply {
            // result is 0 when at least one workout was converted and -1 otherwise.
            // syncHealthKitData uploads the object in both cases.
            put("result", if (workouts.isNotEmpty()) 0 else -1)
            put("message", if (workouts.isNotEmpty()) "Samsung Health 운동 기록 읽기 성공" else "Samsung Health 운동 기록 읽기 실패")
            put("totalCount", workouts.size)
            put("memberNo", memberNo)
            put("data", workouts)
        }
    }

    /**
     * compressAndUploadData 메서드 - 실제 데이터 처리
     */
    private suspend fun compressAndUploadData(workoutData: JSONObject, accessToken: String): Boolean {
        // Serialises the object with two-space indentation, zips it, fetches a presigned URL and
        // PUTs the archive there. The continuation is resumed inside the nested callbacks once the
        // PUT ends, or directly when the URL lookup fails or compression throws.
        return suspendCoroutine { continuation ->
            try {
                val jsonString = workoutData.toString(2)
                val jsonBytes = jsonString.toByteArray(Charsets.UTF_8)
                Log.d(TAG, "업로드할 JSON 데이터 크기: ${jsonBytes.size} bytes")
                
                // JSON 데이터 로그 출력
                Log.d(TAG, "📋 업로드할 JSON 데이터:")
                Log.d(TAG, "=== JSON START ===")
                Log.d(TAG, jsonString)
                Log.d(TAG, "=== JSON END ===")
                
                // ZIP으로 압축
                val compressedData = compressData(jsonBytes)
                Log.d(TAG, "데이터 압축 완료: ${jsonBytes.size} bytes -> ${compressedData.size} bytes")
                
                // The upload starts only after a URL comes back; a null from the lookup ends with
                // false without attempting the upload.
                getPresignedUrl(accessToken) { uploadUrl ->
                    if (uploadUrl != null) {
                        uploadCompressedData(compressedData, uploadUrl) { success ->
                            continuation.resume(success)
                        }
                    } else {
                        Log.e(TAG, "Presigned URL 조회 실패")
                        continuation.resume(false)
                    }
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "데이터 압축 실패: ${e.message}")
                continuation.resume(false)
            }
        }
    }

    /**
     * 데이터를 ZIP으로 압축
     */
    private fun compressData(data: ByteArray): ByteArray {
        val outputStream = ByteArrayOutputStream()
        val zipOutputStream = ZipOutputStream(outputStream)
        
        // ZIP 엔트리 추가
        // The archive holds a single entry, health_data.json, containing the UTF-8 JSON.
        zipOutputStream.putNextEntry(ZipEntry("health_data.json"))
        zipOutputStream.write(data)
        zipOutputStream.closeEntry()
        // close() finishes the archive by writing its central directory, so toByteArray is called
        // only afterwards; otherwise the bytes would not form a complete ZIP.
        zipOutputStream.close()
        
        return outputStream.toByteArray()
    }

    /**
     * Presigned URL 조회
     */
    private fun getPresignedUrl(accessToken: String, callback: (String?) -> Unit) {
        // Asks the backend for an upload URL, authorised by the access token. Each path through
        // the callbacks calls callback once, with the URL or with null.
        val request = Request.Builder()
            .url("https://api.stage.example/api/common/file/upload/url/H")
            .addHeader("Authorization", "Bearer $accessToken")
            .get()
            .build()

        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Presigned URL 조회 네트워크 오류: ${e.message}")
                callback(null)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseBody = response.body?.string()
                    if (response.isSuccessful && !responseBody.isNullOrEmpty()) {
                        val jsonResponse = JSONObject(responseBody)
                        val dataObj = jsonResponse.optJSONObject("data")
                        // The URL is read from data.preSignedUrl; a missing data object gives
                        // null, which compressAndUploadData treats as failure.
                        val uploadUrl = dataObj?.optString("preSignedUrl")
                        Log.d(TAG, "Presigned URL 조회 성공: ${if (!uploadUrl.isNullOrEmpty()) "URL 획득" else "URL 없음"}")
                        callback(uploadUrl)
                    } else {
                        Log.e(TAG, "Presigned URL 조회 실패: ${response.code}")
                        callback(null)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Presigned URL 응답 파싱 오류: ${e.message}")
                    callback(null)
                }
            }
        })
    }

    /**
     * 압축된 데이터를 presigned URL로 업로드
     */
    private fun uploadCompressedData(data: ByteArray, uploadUrl: String, callback: (Boolean) -> Unit) {
        // The presigned URL carries its own authorisation, so no Authorization header is added.
        // The archive is sent as the PUT body with type application/zip.
        val request = Request.Builder()
            .url(uploadUrl)
            .put(data.toRequestBody("application/zip".toMediaType()))
            .build()

        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "S3 업로드 네트워크 오류: ${e.message}")
                callback(false)
            }

            override fun onResponse(call: Call, response: Response) {
                // Only the status code decides success, and the body is not read. close() releases
                // the connection, and response.code stays readable afterwards because it is held
                // on the Response object.
                val success = response.isSuccessful
                response.close()
                Log.d(TAG, "S3 업로드 ${if (success) "성공" else "실패"}: ${response.code}")
                callback(success)
            }
        })
    }

    /**
     * Samsung Health route 데이터를 파싱하여 GPS 정보 추출
     */
    private fun parseRouteData(routeData: Any?, exerciseSession: ExerciseSession): JSONArray {
        // Exceptions are not passed on: a null route, a non-list route or an error partway through
        // returns whatever points were collected so far.
        val gpsDataArray = JSONArray()
        
        try {
            if (routeData == null) {
                Log.d(TAG, "🔍 Route 데이터가 null입니다 - GPS 데이터 없음")
                return gpsDataArray
            }

            Log.d(TAG, "🔍 Route 데이터 타입: ${routeData.javaClass.simpleName}")
            
            // Route 데이터는 List<ExerciseLocation> 형태
            if (routeData is List<*>) {
                Log.d(TAG, "🔍 Route 데이터가 List<ExerciseLocation> 타입, 크기: ${routeData.size}")
                
                if (routeData.isEmpty()) {
                    Log.d(TAG, "🔍 Route 데이터가 비어있음 - GPS 포인트 없음")
                } else {
                    parseRouteList(routeData, gpsDataArray, exerciseSession)
                }
            } else {
                Log.w(TAG, "🔍 예상하지 못한 Route 데이터 타입: ${routeData.javaClass.simpleName}")
            }
            
            Log.d(TAG, "🔍 파싱된 GPS 포인트 개수: ${gpsDataArray.length()}")
            
        } catch (e: Exception) {
            Log.w(TAG, "Route 데이터 파싱 중 오류: ${e.message}")
        }
        
        return gpsDataArray
    }
    
    /**
     * Route 데이터 리스트를 파싱하여 GPS 배열에 추가
     */
    private fun parseRouteList(routeList: List<*>, gpsDataArray: JSONArray, exerciseSession: ExerciseSession) {
        // These running totals are carried from point to point. Distance adds great-circle legs
        // between consecutive points, and elevation gain adds rises. The previous values change
        // only after a point has been added, so the first point starts at distance 0 with no leg
        // before it.
        val startTime = exerciseSession.startTime
        var cumulativeDistance = 0.0
        var cumulativeElevationGain = 0.0
        var previousLat = 0.0
        var previousLon = 0.0
        var previousAltitude = 0.0
        var isFirstPoint = true
        
        routeList.forEachIndexed { index, routePoint ->
            try {
                Log.d(TAG, "📍 Route 포인트 $index 타입: ${routePoint?.javaClass?.simpleName}")
                
                // ExerciseLocation 객체로 시도
                if (routePoint is ExerciseLocation) {
                    Log.d(TAG, "📍 ExerciseLocation 객체 발견")
                    
                    // ExerciseLocation의 실제 속성명으로 접근
                    val latitude = routePoint.latitude
                    val longitude = routePoint.longitude
                    // A missing altitude becomes 0, which both elevation sums later treat as no
                    // altitude.
                    val altitude = routePoint.altitude ?: 0.0f
                    
                    val lat = latitude.toDouble()
                    val lng = longitude.toDouble()
                    val alt = altitude.toDouble()
                    
                    val gpsPoint = JSONObject().apply {
                        // timestamp 직접 처리
                        val timestamp = routePoint.timestamp
                        // Points without a timestamp are written without the timestamp key.
                        if (timestamp != null) {
                            put("timestamp", timestamp.atZone(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "+09:00")
                        }
                        put("latitude", lat)
                        put("longitude", lng)
                        put("altitude", alt)
                        // accuracy 조회 실패 시 0.0 사용
                        val accuracy = try {
                            // A null or unreadable accuracy is written as 0.0.
                            routePoint.accuracy?.toDouble() ?: 0.0
                        } catch (e: Exception) {
                            0.0
                        }
                        put("horizontalAccuracy", accuracy)
                        put("verticalAccuracy", 0.0) // 값이 없으면 기본값
                        // Seconds since the session start. A point without a timestamp gets 0,
                        // which also sets its average speed to 0.
                        val currentDuration = if (timestamp != null) Duration.between(startTime, timestamp).seconds else 0L
                        put("duration", currentDuration)
                        
                        // 이전 포인트와의 거리 누적
                        if (!isFirstPoint) {
                            // Each leg is measured in metres by calculateDistance between the
                            // previous and the current coordinates.
                            cumulativeDistance += calculateDistance(previousLat, previousLon, lat, lng)
                        }
                        put("cumulativeDistance", cumulativeDistance)
                        
                        // 이전 포인트보다 높아진 고도 누적
                        if (!isFirstPoint && previousAltitude != 0.0 && alt > previousAltitude) {
                            // Only rises count. A drop from 120 m to 110 m adds nothing, while a
                            // rise from 110 m to 125 m adds 15. A missing altitude (0) is skipped,
                            // as in calculateAltitudeData.
                            cumulativeElevationGain += alt - previousAltitude
                        }
                        put("cumulativeElevationGain", cumulativeElevationGain)
                        put("heartRate", 0.0)
                        
                        // 평균 속도 계산 (거리/시간)
                        val avgSpeed = if (currentDuration > 0) (cumulativeDistance / 1000.0) / (currentDuration / 3600.0) else 0.0
                        put("averageSpeed", avgSpeed)
                        put("pace", if (avgSpeed > 0) 60.0 / avgSpeed else 0.0)
                    }
                    
                    gpsDataArray.put(gpsPoint)
                    Log.d(TAG, "📍 GPS 포인트 추가됨: lat=$latitude, lng=$longitude, alt=$alt")
                    // This flag is cleared only after a point is added, so an entry that is not an
                    // ExerciseLocation leaves the first-point state as it was.
                    isFirstPoint = false
                    
                    // 다음 포인트 계산을 위해 현재 위치 저장
                    previousLat = lat
                    previousLon = lng
                    // previousAltitude keeps the last non-zero altitude, so a point without
                    // altitude does not break the climb sum: the sequence 110, 0, 125 still adds
                    // 15.
                    if (alt != 0.0) previousAltitude = alt
                } else {
                    Log.w(TAG, "📍 예상하지 못한 route 포인트 타입: ${routePoint?.javaClass?.simpleName}")
                }
                
            } catch (e: Exception) {
                Log.w(TAG, "Route 포인트 파싱 실패: $routePoint - ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * Samsung Health 운동 타입을 서버 형식으로 매핑
     */
    private fun mapExerciseType(samsungType: String): String {
        // The input is lowercased again, so mixed-case text maps too. walking and walk become
        // hiking, and anything unmatched, such as "swimming" or "unknown", becomes running.
        return when (samsungType.lowercase()) {
            "walking", "walk" -> "hiking"
            "cycling", "bike", "bicycle" -> "cycling" 
            "running", "run" -> "running"
            "hiking" -> "hiking"
            else -> "running"
        }
    }

    /**
     * 운동 세션 시간 동안의 걸음수를 조회
     */
    private suspend fun getStepCountForExercise(exerciseSession: ExerciseSession): Int {
        // Converts the session's Instants to Seoul local times, asks for step totals grouped by
        // hour over that span, and adds the groups together. Any exception returns 0, so the
        // workout is still sent.
        return try {
            // Instant를 LocalDateTime으로 변환 (한국 시간대)
            val startLocalDateTime = LocalDateTime.ofInstant(exerciseSession.startTime, ZoneId.of("Asia/Seoul"))
            val endLocalDateTime = LocalDateTime.ofInstant(exerciseSession.endTime, ZoneId.of("Asia/Seoul"))
            
            val timeFilter = LocalTimeFilter.of(startLocalDateTime, endLocalDateTime)
            // Example: a session from 09:40 to 10:20 spans two hourly groups, and totals of 1200
            // and 800 add up to 2000. The sum is kept as an Int.
            val timeGroup = LocalTimeGroup.of(LocalTimeGroupUnit.HOURLY, 1)

            val hourlyStepsRequest = DataType.StepsType.TOTAL.requestBuilder
                .setLocalTimeFilterWithGroup(timeFilter, timeGroup)
                .setOrdering(Ordering.ASC)
                .build()

            val hourlyStepsResponse = healthDataStore.aggregateData(hourlyStepsRequest)

            // Steps are aggregated per hour over the session's local time span and then summed.
            // A missing value counts as 0.
            val totalSteps = hourlyStepsResponse.dataList.sumOf { hourlyStepsData ->
                hourlyStepsData.value?.toInt() ?: 0
            }
            Log.d(TAG, "운동 시간 동안 걸음수: $totalSteps")
            return totalSteps
            
        } catch (e: Exception) {
            Log.w(TAG, "걸음수 조회 실패: ${e.message}")
            0
        }
    }
    
    /**
     * GPS 데이터에서 고도 정보 계산
     */
    private fun calculateAltitudeData(gpsDataArray: JSONArray): Map<String, Double> {
        // Zero altitudes count as missing. These sentinels mark that no value has been seen yet,
        // and they become 0.0 in the result when no non-zero altitude exists, as with an empty
        // array.
        var minAltitude = Double.MAX_VALUE
        var maxAltitude = -Double.MAX_VALUE
        var totalAltitude = 0.0
        var altitudeCount = 0
        var elevationGain = 0.0
        var previousAltitude: Double? = null
        
        for (i in 0 until gpsDataArray.length()) {
            try {
                // getJSONObject throws for an entry that is not an object; that entry is skipped
                // and the rest still count.
                val gpsPoint = gpsDataArray.getJSONObject(i)
                val altitude = gpsPoint.optDouble("altitude", 0.0)

                if (altitude != 0.0) {
                    minAltitude = minOf(minAltitude, altitude)
                    maxAltitude = maxOf(maxAltitude, altitude)
                    totalAltitude += altitude
                    altitudeCount++
                    
                    // 고도 상승 계산
                    if (previousAltitude != null && altitude > previousAltitude) {
                        elevationGain += (altitude - previousAltitude)
                    }
                    previousAltitude = altitude
                }
            } catch (e: Exception) {
                Log.w(TAG, "고도 데이터 계산 중 오류: ${e.message}")
                continue
            }
        }
        
        return mapOf(
            "minAltitude" to if (minAltitude == Double.MAX_VALUE) 0.0 else minAltitude,
            "maxAltitude" to if (maxAltitude == -Double.MAX_VALUE) 0.0 else maxAltitude,
            "avgAltitude" to if (altitudeCount > 0) totalAltitude / altitudeCount else 0.0,
            "elevationGain" to elevationGain
        )
    }
    
    /**
     * Haversine 공식을 사용하여 두 GPS 좌표 간의 거리 계산 (미터 단위)
     */
    private fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Haversine distance on a sphere with a mean radius of 6,371 km, returned in metres.
        // Example: two points 0.001° of latitude apart on the same meridian are about 6,371,000 ×
        // 0.001 × π / 180 ≈ 111 m apart.
        val R = 6371000.0 // Earth's radius in meters
        
        val lat1Rad = Math.toRadians(lat1)
        val lat2Rad = Math.toRadians(lat2)
        val deltaLat = Math.toRadians(lat2 - lat1)
        val deltaLon = Math.toRadians(lon2 - lon1)
        
        val a = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2) +
                Math.cos(lat1Rad) * Math.cos(lat2Rad) *
                Math.sin(deltaLon / 2) * Math.sin(deltaLon / 2)
                
        // c is the central angle in radians between the two points, and multiplying it by R gives
        // the arc length.
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        
        return R * c
    }
}
