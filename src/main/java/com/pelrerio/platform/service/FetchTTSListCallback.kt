/*
 * Handles the OkHttp reply to a TTS list request. It logs timing, headers and the raw body, parses
 * the body as a JSON object, and hands the caller either a map of the top-level keys or null.
 * startTime is the caller's clock reading when the request was sent and is used only for the
 * elapsed-time logs. Every path through onFailure and onResponse ends in exactly one call to
 * completion, and only the path where the body has a result object passes a non-null value.
 */
package com.pelrerio.platform.service

import com.steadyseller.basic2.utils.Debug
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * TTS 목록 조회 콜백
 */
class FetchTTSListCallback(
    private val startTime: Long,
    private val completion: (Map<String, Any>?) -> Unit
) : Callback {
    
    /**
     * Transport-level failures, where no HTTP response arrived at all, end here. The caller gets
     * null, the same value a bad body produces.
     */
    override fun onFailure(call: Call, e: IOException) {
        // Elapsed time since the request started; for example, 61500 ms is also logged as 61.5 s.
        val duration = System.currentTimeMillis() - startTime
        Debug.printLog("###", "❌ TTS 목록 조회 네트워크 오류: ${e.message}")
        Debug.printLog("###", "⏱️ 실패까지 소요 시간: ${duration}ms (${duration / 1000.0}초)")
        Debug.printLog("###", "🔍 오류 타입: ${e.javaClass.simpleName}")
        e.message?.let { message ->
            if (message.contains("timeout", ignoreCase = true)) {
                // Reached only when the exception text contains "timeout" in any letter case. A
                // null message skips this check entirely.
                Debug.printLog("###", "🚨 타임아웃 관련 오류 감지!")
                Debug.printLog("###", "💡 TTS API 응답 시간이 60초를 초과했을 가능성")
            }
        }
        completion(null)
    }
    
    /**
     * The HTTP status code is only logged, never checked, so a 4xx or 5xx reply whose body still
     * carries a result object is treated as success.
     */
    override fun onResponse(call: Call, response: Response) {
        val responseTime = System.currentTimeMillis() - startTime
        Debug.printLog("###", "⏱️ TTS 목록 조회 응답 시간: ${responseTime}ms")
        Debug.printLog("###", "📥 TTS 목록 조회 HTTP 응답 코드: ${response.code}")
        
        Debug.printLog("###", "📋 응답 헤더:")
        response.headers.forEach { header ->
            Debug.printLog("###", "   ${header.first}: ${header.second}")
        }
        
        // string() reads the whole body into memory and closes it, so the body can be read only
        // once. responseBody is reused below for the error logs instead of reading it again.
        response.body?.string()?.let { responseBody ->
            Debug.printLog("###", "📦 TTS 목록 조회 응답 데이터 크기: ${responseBody.length}바이트")
            Debug.printLog("###", "📄 TTS API 원본 응답:")
            Debug.printLog("###", "┌${"─".repeat(50)}")
            Debug.printLog("###", "│ ${responseBody}")
            Debug.printLog("###", "└${"─".repeat(50)}")
            
            try {
                // Any parse or type error inside this try, including a body that is not a JSON
                // object, lands in the catch and yields null.
                val jsonResponse = org.json.JSONObject(responseBody)
                
                // JSON 구조 분석
                val keys = jsonResponse.keys().asSequence().toList()
                Debug.printLog("###", "📋 TTS 목록 조회 응답 JSON 키: $keys")
                
                Debug.printLog("###", "🔍 응답 JSON 구조 분석:")
                jsonResponse.keys().forEach { key ->
                    val value = jsonResponse.get(key)
                    Debug.printLog("###", "   $key: ${value::class.simpleName} = $value")
                }
                
                // code와 message 확인
                if (jsonResponse.has("code")) {
                    val responseCode = jsonResponse.get("code")
                    Debug.printLog("###", "📋 API 응답 코드: $responseCode (타입: ${responseCode::class.simpleName})")
                }
                
                if (jsonResponse.has("message")) {
                    Debug.printLog("###", "📋 API 응답 메시지: '${jsonResponse.get("message")}'")
                }
                
                if (jsonResponse.has("result")) {
                    // getJSONObject throws if result exists but is not a JSON object (for example
                    // a string or an array). That sends control to the catch, which returns null.
                    val result = jsonResponse.getJSONObject("result")
                    Debug.printLog("###", "✅ TTS 목록 조회 성공")
                    
                    // result 내부 구조 자세히 확인
                    val resultKeys = result.keys().asSequence().toList()
                    Debug.printLog("###", "📦 TTS result 키: $resultKeys")
                    
                    Debug.printLog("###", "🔍 result 내부 구조:")
                    result.keys().forEach { key ->
                        val value = result.get(key)
                        Debug.printLog("###", "   result.$key: ${value::class.simpleName} = $value")
                    }
                    
                    // ttsUrl 특별 확인
                    if (result.has("ttsUrl")) {
                        // The ttsUrl check is for logging only; a result without ttsUrl is still
                        // passed on below.
                        val ttsUrl = result.getString("ttsUrl")
                        Debug.printLog("###", "🎵 TTS URL 발견: '$ttsUrl'")
                        Debug.printLog("###", "🔗 URL 길이: ${ttsUrl.length}")
                        Debug.printLog("###", "🔗 URL 시작: ${ttsUrl.take(50)}...")
                    } else {
                        Debug.printLog("###", "❌ result에서 ttsUrl 키를 찾을 수 없음")
                    }
                    
                    // JSONObject를 명시적 Map으로 변환
                    val resultMap = mutableMapOf<String, Any>()
                    // Top-level values are copied as org.json types (Integer, String, JSONArray,
                    // JSONObject.NULL and so on). Only result is flattened, and only one level
                    // deep, so an object nested inside result stays a JSONObject. For example,
                    // {"code":200,"result":{"ttsUrl":"u","meta":{}}} gives code→200 and
                    // result→{ttsUrl→"u", meta→JSONObject}.
                    jsonResponse.keys().forEach { key ->
                        val value = jsonResponse.get(key)
                        // The "is JSONObject" test always holds for result here, because
                        // getJSONObject above already succeeded for that key.
                        resultMap[key] = if (key == "result" && value is JSONObject) {
                            // result를 명시적으로 Map<String, Any>로 변환
                            val nestedMap = mutableMapOf<String, Any>()
                            value.keys().forEach { nestedKey ->
                                nestedMap[nestedKey] = value.get(nestedKey)
                            }
                            Debug.printLog("###", "🔄 result JSONObject를 Map으로 변환: ${nestedMap.keys}")
                            nestedMap
                        } else {
                            value
                        }
                    }
                    
                    Debug.printLog("###", "🔧 playTTSAudio로 전달할 데이터 키: ${resultMap.keys}")
                    Debug.printLog("###", "🔧 각 키의 타입:")
                    resultMap.forEach { (key, value) ->
                        Debug.printLog("###", "   $key: ${value::class.simpleName}")
                    }
                    
                    // On success the map goes to completion on the thread that delivered this
                    // callback, so any UI work must be moved by the caller.
                    completion(resultMap)
                } else {
                    Debug.printLog("###", "❌ TTS 목록 조회 응답에서 result 키를 찾을 수 없음")
                    Debug.printLog("###", "📄 전체 응답 구조:")
                    jsonResponse.keys().forEach { key ->
                        Debug.printLog("###", "   $key: ${jsonResponse.get(key)}")
                    }
                    // A valid JSON object without result counts as failure, even if code and
                    // message are present.
                    completion(null)
                }
            } catch (e: Exception) {
                Debug.printLog("###", "❌ TTS 목록 조회 JSON 파싱 오류: ${e.message}")
                Debug.printLog("###", "❌ 예외 타입: ${e.javaClass.kotlin.simpleName}")
                Debug.printLog("###", "📄 파싱 실패한 원본 응답:")
                Debug.printLog("###", "   길이: ${responseBody.length}자")
                Debug.printLog("###", "   내용: $responseBody")
                e.printStackTrace()
                completion(null)
            }
        } ?: run {
            Debug.printLog("###", "❌ TTS 목록 조회 응답 본문이 없음")
            // A null body is reported as null, the same as a network failure.
            completion(null)
        }
    }
}
