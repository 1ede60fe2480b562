/*
 * Talks to a backend from inside an Android service. It can exchange a refresh token for a new
 * access token, post workout metrics to request a TTS result, and check that result before passing
 * its audio URL to downloadAndPlayAudio. Both network calls share one OkHttp client and run
 * asynchronously with enqueue. They report only through a completion callback, which gets null on
 * any failure. fetchTTSList builds a map (code, message, shouldPlayTts and an optional result)
 * whose shape is what playTTSAudio checks, and the nested result arrives there still as a
 * JSONObject because the toMap extension is shallow.
 */
package com.pelrerio.platform.service

import android.app.Service
import android.hardware.SensorEventListener
import com.steadyseller.basic2.utils.Debug
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Extends Service and implements SensorEventListener. Of the members here, currentWorkoutType and
 * httpClient are the state that the network methods share.
 */
class LocationForegroundService : Service(), SensorEventListener {

    // 운동 타입 저장
    private var currentWorkoutType: String? = null

    /**
     * One client with default settings is created per service instance and reused for every
     * request, so all calls share its connection pool and dispatcher.
     */
    private val httpClient = OkHttpClient()

    /**
     * accessToken 재발급 API 호출
     */
    private fun reissueAccessToken(refreshToken: String, completion: (String?) -> Unit) {
        Debug.printLog("###", "🔄 accessToken 재발급 API 호출")
        Debug.printLog("###", "   - URL: https://fa.stg.service.example/api/login/reissue/access/token")
        Debug.printLog("###", "   - Method: POST")
        Debug.printLog("###", "   - refreshToken 길이: ${refreshToken.length}자")
        Debug.printLog("###", "   - refreshToken 위치: Request Body")

        // The refresh token travels only in the JSON body as {"refreshToken": ...}. No
        // Authorization header is sent on this call.
        val requestBody = JSONObject().apply {
            put("refreshToken", refreshToken)
        }

        val requestBodyString = requestBody.toString()
        val requestBodyObj = requestBodyString.toRequestBody(
            "application/json".toMediaType()
        )

        val request = Request.Builder()
            .url("https://fa.stg.service.example/api/login/reissue/access/token")
            .post(requestBodyObj)
            .build()

        // refreshToken 값은 로그에 남기지 않음
        Debug.printLog("###", "📦 Request Body: ${JSONObject().put("refreshToken", "***")}")
        Debug.printLog("###", "📤 accessToken 재발급 요청 전송 중...")
        // Both callbacks subtract this start time to get the elapsed milliseconds. The value of
        // duration / 1000 is integer division, so 1999 ms logs as 1.
        val startTime = System.currentTimeMillis()
        Debug.printLog("###", "⏱️ API 호출 시작 시간: $startTime")
        Debug.printLog("###", "⚙️ 설정된 타임아웃: 60초 (connect/read/write/call)")

        // The method returns at once. completion later runs on OkHttp's callback thread, with the
        // new token or with null.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val endTime = System.currentTimeMillis()
                val duration = endTime - startTime
                Debug.printLog("###", "❌ accessToken 재발급 실패: ${e.message}")
                Debug.printLog("###", "   에러 타입: ${e.javaClass.simpleName}")
                Debug.printLog("###", "   에러 메시지: ${e.message}")
                Debug.printLog("###", "   요청 URL: https://fa.stg.service.example/api/login/reissue/access/token")
                Debug.printLog("###", "   ⏱️ 호출 소요 시간: ${duration}ms")
                Debug.printLog("###", "   ⏱️ ${duration / 1000}초 후 타임아웃 발생")
                // Every network-level failure (no connection, timeout, cancellation) ends here as
                // null. So does a bad HTTP status below, so the caller cannot tell the two apart.
                completion(null)
            }

            override fun onResponse(call: Call, response: Response) {
                val endTime = System.currentTimeMillis()
                val duration = endTime - startTime
                Debug.printLog("###", "📥 accessToken 재발급 응답 수신")
                Debug.printLog("###", "   - 상태 코드: ${response.code}")
                Debug.printLog("###", "   ⏱️ 호출 소요 시간: ${duration}ms (${duration / 1000}초)")
                
                if (response.isSuccessful) {
                    // string() consumes the body, so it is read exactly once into responseBody and
                    // every later use reads that variable.
                    val responseBody = response.body?.string()
                    // 응답 본문에는 토큰이 들어 있으므로 길이만 기록
                    Debug.printLog("###", "   - 원본 응답 본문 길이: ${responseBody?.length}")
                    
                    // A missing or empty body yields null without trying to parse.
                    if (responseBody.isNullOrEmpty()) {
                        Debug.printLog("###", "   - 응답 본문이 비어있음")
                        completion(null)
                        return
                    }
                    
                    // 재발급 API 응답 파싱
                    try {
                        // The JSONObject constructor throws on text that is not a JSON object, and
                        // the catch below turns that into null.
                        val jsonResponse = JSONObject(responseBody)
                        Debug.printLog("###", "✅ 재발급 응답 JSON 파싱 성공")
                        
                        // 응답 구조 분석
                        Debug.printLog("###", "🔍 응답 구조 상세 분석:")
                        Debug.printLog("###", "   - Root 키들: ${jsonResponse.keys().asSequence().toList()}")
                        
                        // This lookup only feeds the key log. The extraction below looks result up
                        // again on its own.
                        val result = jsonResponse.optJSONObject("result")
                        if (result != null) {
                            Debug.printLog("###", "   - result 객체 키들: ${result.keys().asSequence().toList()}")
                        }
                        
                        // 새로운 accessToken 추출
                        val newAccessToken = when {
                            // getInt throws if code is present but cannot be read as a number. The
                            // catch then delivers null.
                            jsonResponse.has("code") && jsonResponse.getInt("code") == 200 -> {
                                // result 객체 내에서 accessToken 추출
                                val resultObject = jsonResponse.optJSONObject("result")
                                resultObject?.optString("accessToken")?.takeIf { it.isNotEmpty() }
                            }
                            // The fallback is used whenever code is absent or not 200. It has no
                            // emptiness check, so an empty root value is passed on as "".
                            jsonResponse.has("accessToken") -> {
                                // 루트 레벨에서 직접 accessToken 추출 (fallback)
                                jsonResponse.optString("accessToken")
                            }
                            else -> null
                        }
                        
                        Debug.printLog("###", "✅ 새로운 accessToken 추출 성공: ${newAccessToken?.take(20)}...")
                        // completion is called inside the try block. If completion itself throws,
                        // the catch calls it a second time, with null.
                        completion(newAccessToken)
                        
                    } catch (e: Exception) {
                        Debug.printLog("###", "❌ 재발급 응답 JSON 파싱 오류: ${e.message}")
                        Debug.printLog("###", "   - 예외 타입: ${e.javaClass.simpleName}")
                        Debug.printLog("###", "   - 응답 본문 길이: ${responseBody.length}")
                        completion(null)
                    }
                } else {
                    // For any non-2xx status, the body is read only for the log and the result is
                    // null.
                    val errorBody = response.body?.string()
                    Debug.printLog("###", "❌ accessToken 재발급 실패: ${response.code}")
                    Debug.printLog("###", "   - 에러 본문: $errorBody")
                    completion(null)
                }
            }
        })
    }
    
    
    /**
     * TTS 목록 조회 API 호출
     */
    private fun fetchTTSList(
        accessToken: String,
        metrics: Map<String, Any>, 
        ttsType: String,
        completion: (Map<String, Any>?) -> Unit
    ) {
        // Returns at once, like the token call. A successful response delivers its map on the Main
        // dispatcher, while network failures and error statuses call completion with null on
        // OkHttp's callback thread.
        Debug.printLog("###", "🎼 TTS 목록 조회 API 호출")
        Debug.printLog("###", "   - URL: https://fa.stg.service.example/api/ai/tts")
        Debug.printLog("###", "   - Method: POST")
        Debug.printLog("###", "   - accessToken 길이: ${accessToken.length}자")
        
        // Keys are put in this order: ttsType, then each metrics entry, then workoutType, and a
        // later put wins. For example, ttsType "pace", metrics {"totalDistance": 3.2} and workout
        // type "RUN" give {"ttsType":"pace","totalDistance":3.2,"workoutType":"RUN"}. A metrics
        // key named ttsType would override the parameter.
        val requestBody = JSONObject().apply {
            put("ttsType", ttsType)
            
            // metrics Map의 값들을 직접 요청 body에 최상위 레벨로 추가
            metrics.forEach { (key, value) ->
                put(key, value)
            }
            
            // 운동 타입 추가
            currentWorkoutType?.let { workoutType ->
                put("workoutType", workoutType)
            }
        }

        Debug.printLog("###", "📦 TTS API Request Body 주요 항목:")
        Debug.printLog("###", "   - ttsType: $ttsType")
        // These lookups print null when the key is absent, because metrics is not required to
        // contain them.
        Debug.printLog("###", "   - totalDuration: ${metrics["totalDuration"]}")
        Debug.printLog("###", "   - totalDistance: ${metrics["totalDistance"]}")
        Debug.printLog("###", "   - workoutType: $currentWorkoutType")
        
        Debug.printLog("###", "📄 TTS API 전체 Request Body:")
        Debug.printLog("###", "┌${"─".repeat(50)}")
        Debug.printLog("###", "│ $requestBody")
        Debug.printLog("###", "└${"─".repeat(50)}")

        val requestBodyString = requestBody.toString()
        val requestBodyObj = requestBodyString.toRequestBody(
            "application/json".toMediaType()
        )

        // The access token goes into a Bearer header. Content-Type is also set explicitly,
        // alongside the media type on the body.
        val request = Request.Builder()
            .url("https://fa.stg.service.example/api/ai/tts")
            .post(requestBodyObj)
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("Content-Type", "application/json")
            .build()

        Debug.printLog("###", "📋 요청 헤더:")
        Debug.printLog("###", "   Content-Type: application/json")
        Debug.printLog("###", "   Authorization: Bearer ${accessToken.take(20)}...")
        Debug.printLog("###", "📤 TTS 목록 조회 요청 전송 중...")
        val startTime = System.currentTimeMillis()
        Debug.printLog("###", "⏱️ TTS API 호출 시작 시간: $startTime")
        Debug.printLog("###", "⚙️ 설정된 타임아웃: 60초 (connect/read/write/call)")

        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val endTime = System.currentTimeMillis()
                val duration = endTime - startTime
                Debug.printLog("###", "❌ TTS 목록 조회 실패: ${e.message}")
                Debug.printLog("###", "   에러 타입: ${e.javaClass.simpleName}")
                Debug.printLog("###", "   에러 메시지: ${e.message}")
                Debug.printLog("###", "   스택 트레이스: ${e.stackTraceToString()}")
                Debug.printLog("###", "   요청 URL: https://fa.stg.service.example/api/ai/tts")
                Debug.printLog("###", "   ⏱️ 호출 소요 시간: ${duration}ms")
                Debug.printLog("###", "   ⏱️ ${duration / 1000}초 후 타임아웃 발생")
                completion(null)
            }

            override fun onResponse(call: Call, response: Response) {
                val endTime = System.currentTimeMillis()
                val duration = endTime - startTime
                Debug.printLog("###", "📥 TTS 목록 조회 응답 수신")
                Debug.printLog("###", "   - 상태 코드: ${response.code}")
                Debug.printLog("###", "   ⏱️ 호출 소요 시간: ${duration}ms (${duration / 1000}초)")
                
                if (response.isSuccessful) {
                    // Reading the body, parsing it and calling completion all move onto a
                    // coroutine on the Main dispatcher, launched in a new scope for each response.
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            val responseBody = response.body?.string()
                            Debug.printLog("###", "   - 원본 응답 본문: $responseBody")
                            
                            if (responseBody.isNullOrEmpty()) {
                                Debug.printLog("###", "   - 응답 본문이 비어있음")
                                completion(null)
                                return@launch
                            }
                            
                            val jsonResponse = JSONObject(responseBody)
                            Debug.printLog("###", "✅ JSON 파싱 성공")
                            
                            // The response is normalized into a fixed shape. A missing code
                            // becomes 0, a missing message becomes "", and a missing shouldPlayTts
                            // becomes false, while result is copied only when it is a JSON object.
                            // For example, {"code":200,"result":{...}} gives code 200, message "",
                            // shouldPlayTts false and the result object.
                            val result = JSONObject().apply {
                                put("code", jsonResponse.optInt("code", 0))
                                put("message", jsonResponse.optString("message", ""))
                                put("shouldPlayTts", jsonResponse.optBoolean("shouldPlayTts", false))
                                
                                // result 객체 처리
                                val resultObject = jsonResponse.optJSONObject("result")
                                if (resultObject != null) {
                                    put("result", resultObject)
                                }
                            }
                            
                            // toMap copies only the top level, so the result entry stays a
                            // JSONObject inside the map.
                            completion(result.toMap())
                        } catch (e: Exception) {
                            Debug.printLog("###", "❌ TTS 응답 처리 오류: ${e.message}")
                            Debug.printLog("###", "   - 예외 타입: ${e.javaClass.simpleName}")
                            completion(null)
                        }
                    }
                } else {
                    // The error body is read only for the log, and completion gets null on the
                    // callback thread.
                    val errorBody = response.body?.string()
                    Debug.printLog("###", "❌ TTS 목록 조회 실패: ${response.code}")
                    Debug.printLog("###", "   - 에러 본문: $errorBody")
                    completion(null)
                }
            }
        })
    }
    
    /**
     * TTS 오디오 재생
     */
    private fun playTTSAudio(ttsData: Map<String, Any>) {
        // Runs synchronously and gives the caller no result. Any failed check returns early, and
        // only input that passes every check reaches downloadAndPlayAudio.
        Debug.printLog("###", "🔊 TTS 오디오 재생 시작")
        Debug.printLog("###", "📦 TTS 데이터 키: ${ttsData.keys}")
        
        // 전체 데이터 분석
        Debug.printLog("###", "🔍 playTTSAudio 받은 데이터 상세 분석:")
        ttsData.forEach { (key, value) ->
            Debug.printLog("###", "   $key: ${value::class.simpleName} = $value")
        }
        
        // 0단계: code 확인
        val code = ttsData["code"] as? Int
        // The as? Int cast yields null both when code is missing and when it is not an Int, such
        // as a Long or the string "200". A null only logs a warning and lets processing continue,
        // while any Int other than 200 stops it. Maps from fetchTTSList always hold an Int here,
        // and a defaulted 0 stops at this check.
        if (code != null) {
            Debug.printLog("###", "📋 TTS API 응답 코드: $code")
            if (code != 200) {
                Debug.printLog("###", "❌ TTS API 응답 코드 오류: $code")
                return
            }
        } else {
            Debug.printLog("###", "⚠️ 응답에 code 키가 없음")
        }
        
        // 1단계: result 객체 안전하게 추출
        val result = ttsData["result"]
        Debug.printLog("###", "🔍 result 값 타입: ${result?.javaClass?.simpleName}")
        Debug.printLog("###", "🔍 result 값: $result")
        
        // Accepts either a Map or a JSONObject, and maps from fetchTTSList take the JSONObject
        // branch. In the Map branch the cast is unchecked, so the key types are not verified. The
        // JSONObject branch copies only top-level entries, in the same way as toMap.
        val resultMap = when (result) {
            is Map<*, *> -> {
                Debug.printLog("###", "✅ result는 이미 Map 타입")
                @Suppress("UNCHECKED_CAST")
                result as Map<String, Any>
            }
            is JSONObject -> {
                Debug.printLog("###", "✅ result는 JSONObject 타입, Map으로 변환")
                val map = mutableMapOf<String, Any>()
                val keys = result.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    map[key] = result.get(key)
                }
                map
            }
            else -> {
                Debug.printLog("###", "❌ result가 예상하지 못한 타입: ${result?.javaClass?.simpleName}")
                null
            }
        }
        
        // Reached when result is missing or has another type, such as a JSONArray or a string.
        if (resultMap == null) {
            Debug.printLog("###", "❌ 4단계 실패: result 키를 찾을 수 없거나 변환 실패")
            Debug.printLog("###", "📄 사용 가능한 키들:")
            ttsData.forEach { (key, value) ->
                Debug.printLog("###", "   - $key: ${value::class.simpleName} = $value")
            }
            return
        }
        
        Debug.printLog("###", "📦 result 데이터 키들: ${resultMap.keys}")
        
        // 2단계: ttsUrl 추출
        val ttsUrl = resultMap["ttsUrl"] as? String
        // ttsUrl is null here when it is missing, is JSONObject.NULL, or is any non-String value,
        // and any of these stops playback.
        if (ttsUrl == null) {
            Debug.printLog("###", "❌ 4단계 실패: result.ttsUrl을 찾을 수 없음")
            Debug.printLog("###", "📄 result 내 사용 가능한 키들:")
            resultMap.forEach { (key, value) ->
                Debug.printLog("###", "   - result.$key: ${value::class.simpleName}")
            }
            return
        }
        
        // 3단계: URL 형식 검증
        if (!ttsUrl.startsWith("http")) {
            Debug.printLog("###", "❌ URL 형식 검증 실패: HTTP/HTTPS로 시작하지 않음")
            Debug.printLog("###", "🔗 잘못된 URL: $ttsUrl")
            return
        }
        
        Debug.printLog("###", "✅ TTS URL 추출 성공: result.ttsUrl = $ttsUrl")
        Debug.printLog("###", "✅ URL 형식 검증 통과")
        
        // TTS 오디오 다운로드 후 재생
        Debug.printLog("###", "🎵 오디오 재생 시작...")
        // Only a URL that passed every check above reaches this call.
        downloadAndPlayAudio(ttsUrl)
    }
    
}

// Extension function to convert JSONObject to Map
private fun JSONObject.toMap(): Map<String, Any> {
    // Makes a shallow copy in the order of the keys() iterator. Values stay exactly as
    // JSONObject.get returns them: nested objects and arrays remain JSONObject and JSONArray, and
    // a JSON null becomes JSONObject.NULL rather than a Kotlin null.
    val map = mutableMapOf<String, Any>()
    val keys = this.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = this.get(key)
        map[key] = value
    }
    return map
}
