/*
 * Resumes a coroutine waiting for a stored anchor value with the result string from a JSON reply,
 * or with null when the request fails, the HTTP status is not 2xx, the code field is not 200, the
 * body cannot be parsed or the result is empty or JSON null. Both a missing anchor and every error
 * therefore reach the caller as the same null.
 */
package com.pelrerio.platform.worker

import android.util.Log
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * Anchor 값 조회를 위한 콜백 클래스
 */
class AnchorValueCallback(
    private val continuation: Continuation<String?>
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        Log.e("[HTK]HealthKitBackgroundSyncWorker", "Anchor 조회 네트워크 오류: ${e.message}")
        continuation.resume(null)
    }
    
    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the catch.
        response.use {
            if (response.isSuccessful) {
                try {
                    val responseBody = response.body?.string()
                    // An empty or absent body makes JSONObject throw, which the catch turns into
                    // null.
                    val jsonObject = JSONObject(responseBody ?: "")
                    val code = jsonObject.optInt("code", -1)
                    
                    if (code == 200) {
                        // JSON null인 result는 문자열 "null"로 반환되므로 명시적으로 처리
                        val result = jsonObject.optString("result", null)
                        // For example, {"code":200,"result":""} and {"code":200,"result":null}
                        // both take the else branch and resume with null.
                        if (result != "null" && result.isNotEmpty()) {
                            Log.d("[HTK]HealthKitBackgroundSyncWorker", "Anchor 값 조회 성공")
                            continuation.resume(result)
                        } else {
                            Log.d("[HTK]HealthKitBackgroundSyncWorker", "Anchor 값 없음")
                            continuation.resume(null)
                        }
                    } else {
                        Log.e("[HTK]HealthKitBackgroundSyncWorker", "Anchor 조회 API 실패 - 응답 코드: $code")
                        continuation.resume(null)
                    }
                } catch (e: Exception) {
                    Log.e("[HTK]HealthKitBackgroundSyncWorker", "Anchor 조회 응답 파싱 오류: ${e.message}")
                    continuation.resume(null)
                }
            } else {
                Log.e("[HTK]HealthKitBackgroundSyncWorker", "Anchor 조회 HTTP 오류: ${response.code}")
                continuation.resume(null)
            }
        }
    }
}
