/*
 * Handles the OkHttp reply to an access-token reissue request and passes the caller either the new
 * token string or null. onFailure covers transport errors. onResponse reads the body once, parses
 * it as a JSON object and takes the top-level result value as the token. Each path calls
 * completion exactly once, and only the success path passes a non-null value.
 */
package com.pelrerio.platform.service

import com.steadyseller.basic2.utils.Debug
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * Access Token 재발급 콜백
 */
class ReissueAccessTokenCallback(
    private val startTime: Long,
    private val completion: (String?) -> Unit
) : Callback {
    
    /**
     * Transport errors with no HTTP response end here with null, after the elapsed time since
     * startTime is logged.
     */
    override fun onFailure(call: Call, e: IOException) {
        val duration = System.currentTimeMillis() - startTime
        Debug.printLog("###", "❌ accessToken 재발급 네트워크 오류: ${e.message}")
        Debug.printLog("###", "⏱️ 실패까지 소요 시간: ${duration}ms (${duration / 1000.0}초)")
        Debug.printLog("###", "🔍 오류 타입: ${e.javaClass.simpleName}")
        e.message?.let { message ->
            if (message.contains("timeout", ignoreCase = true)) {
                Debug.printLog("###", "🚨 타임아웃 관련 오류 감지!")
            }
        }
        completion(null)
    }
    
    /**
     * The HTTP code is only logged, so a body carrying result is accepted whatever the status.
     */
    override fun onResponse(call: Call, response: Response) {
        val responseTime = System.currentTimeMillis() - startTime
        Debug.printLog("###", "⏱️ accessToken 재발급 응답 시간: ${responseTime}ms")
        Debug.printLog("###", "📥 accessToken 재발급 HTTP 응답 코드: ${response.code}")
        // string() consumes and closes the body, so it is read once and kept in responseBody for
        // parsing and for the error logs.
        response.body?.string()?.let { responseBody ->
            Debug.printLog("###", "📦 accessToken 재발급 응답 데이터 크기: ${responseBody.length}바이트")
            Debug.printLog("###", "📄 accessToken 재발급 원본 응답:")
            Debug.printLog("###", "┌${"─".repeat(50)}")
            // 응답 본문에 토큰이 들어 있으므로 내용은 남기지 않음
            Debug.printLog("###", "│ (토큰 보호를 위해 내용 생략)")
            Debug.printLog("###", "└${"─".repeat(50)}")
            
            try {
                val jsonResponse = JSONObject(responseBody)
                
                // JSON 구조 분석
                val keys = jsonResponse.keys().asSequence().toList()
                Debug.printLog("###", "📋 accessToken 재발급 응답 JSON 키: $keys")
                
                // 응답 구조 상세 분석
                Debug.printLog("###", "🔍 응답 구조 분석:")
                jsonResponse.keys().forEach { key ->
                    val value = jsonResponse.get(key)
                    // The structure dump replaces the result value with *** so the token itself is
                    // not printed here, while its JSON type is still shown.
                    val shownValue = if (key == "result") "***" else value
                    Debug.printLog("###", "   $key: ${value::class.simpleName} = $shownValue")
                }
                
                // code와 message 확인
                if (jsonResponse.has("code")) {
                    val code = jsonResponse.get("code")
                    Debug.printLog("###", "📋 응답 코드: $code (타입: ${code::class.simpleName})")
                }
                
                if (jsonResponse.has("message")) {
                    val message = jsonResponse.get("message")
                    Debug.printLog("###", "📋 응답 메시지: '$message'")
                }
                
                if (jsonResponse.has("result")) {
                    // The token is taken as the string form of result. An exception while reading
                    // it goes to the catch and yields null. The log shows only its length, for
                    // example 180 characters.
                    val accessToken = jsonResponse.getString("result")
                    Debug.printLog("###", "✅ accessToken 재발급 성공 (토큰 길이: ${accessToken.length}자)")
                    completion(accessToken)
                } else {
                    Debug.printLog("###", "❌ accessToken 재발급 응답에서 result 키를 찾을 수 없음")
                    Debug.printLog("###", "📄 전체 응답 구조:")
                    jsonResponse.keys().forEach { key ->
                        Debug.printLog("###", "   $key: ${jsonResponse.get(key)}")
                    }
                    // A parsed object without result, such as an error reply with only code and
                    // message, gives null.
                    completion(null)
                }
            } catch (e: Exception) {
                Debug.printLog("###", "❌ accessToken 재발급 JSON 파싱 오류: ${e.message}")
                Debug.printLog("###", "❌ 예외 타입: ${e.javaClass.kotlin.simpleName}")
                Debug.printLog("###", "📄 파싱 실패한 원본 응답:")
                Debug.printLog("###", "   길이: ${responseBody.length}자")
                Debug.printLog("###", "   내용: $responseBody")
                e.printStackTrace()
                completion(null)
            }
        } ?: run {
            // A missing body gives null without any log line.
            completion(null)
        }
    }
}
