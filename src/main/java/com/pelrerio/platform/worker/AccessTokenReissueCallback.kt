/*
 * Bridges an OkHttp callback to a suspended coroutine waiting for a reissued access token: a 2xx
 * reply whose JSON code field is 200 resumes it with the result field, and every other outcome,
 * including network errors and unparseable bodies, resumes it with null.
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
 * AccessToken 재발급을 위한 콜백 클래스
 */
class AccessTokenReissueCallback(
    private val continuation: Continuation<String?>
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        Log.e("[HTK]HealthKitBackgroundSyncWorker", "AccessToken 재발급 네트워크 오류: ${e.message}")
        continuation.resume(null)
    }
    
    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every branch, including the catch.
        response.use {
            if (response.isSuccessful) {
                try {
                    val responseBody = response.body?.string()
                    // A missing body becomes an empty string, which JSONObject rejects, so that
                    // case lands in the catch and resumes with null.
                    val jsonObject = JSONObject(responseBody ?: "")
                    // An absent or non-numeric code yields -1, which fails the 200 check below.
                    val code = jsonObject.optInt("code", -1)
                    
                    if (code == 200) {
                        val newAccessToken = jsonObject.optString("result")
                        Log.d("[HTK]HealthKitBackgroundSyncWorker", "AccessToken 재발급 성공")
                        continuation.resume(newAccessToken)
                    } else {
                        Log.e("[HTK]HealthKitBackgroundSyncWorker", "AccessToken 재발급 실패 - 응답 코드: $code")
                        continuation.resume(null)
                    }
                } catch (e: Exception) {
                    Log.e("[HTK]HealthKitBackgroundSyncWorker", "AccessToken 재발급 응답 파싱 오류: ${e.message}")
                    continuation.resume(null)
                }
            } else {
                Log.e("[HTK]HealthKitBackgroundSyncWorker", "AccessToken 재발급 HTTP 오류: ${response.code}")
                continuation.resume(null)
            }
        }
    }
}
