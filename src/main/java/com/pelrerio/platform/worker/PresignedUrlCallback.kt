/*
 * Reports the presigned URL from a JSON reply to a plain function callback rather than a
 * coroutine, passing either the URL or null. The URL is read from the presignedUrl field nested in
 * a result object, and that lookup is reached only for a 2xx status with a code field of 200;
 * network errors, other codes and unparseable bodies all produce null.
 */
package com.pelrerio.platform.worker

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * Presigned URL 조회를 위한 콜백 클래스
 */
class PresignedUrlCallback(
    private val callback: (String?) -> Unit
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        Log.e("[HTK]HealthKitBackgroundSyncWorker", "Presigned URL 조회 네트워크 오류: ${e.message}")
        callback(null)
    }
    
    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (response.isSuccessful) {
                try {
                    val responseBody = response.body?.string()
                    // An empty or absent body makes JSONObject throw, ending in the catch with
                    // null.
                    val jsonObject = JSONObject(responseBody ?: "")
                    val code = jsonObject.optInt("code", -1)
                    
                    if (code == 200) {
                        // optJSONObject gives null when result is absent or not an object, and the
                        // safe call below carries that null through to presignedUrl.
                        val result = jsonObject.optJSONObject("result")
                        val presignedUrl = result?.optString("presignedUrl")
                        if (presignedUrl != null) {
                            Log.d("[HTK]HealthKitBackgroundSyncWorker", "Presigned URL 조회 성공")
                            callback(presignedUrl)
                        } else {
                            Log.e("[HTK]HealthKitBackgroundSyncWorker", "Presigned URL이 응답에 없음")
                            callback(null)
                        }
                    } else {
                        Log.e("[HTK]HealthKitBackgroundSyncWorker", "Presigned URL 조회 API 실패 - 응답 코드: $code")
                        callback(null)
                    }
                } catch (e: Exception) {
                    Log.e("[HTK]HealthKitBackgroundSyncWorker", "Presigned URL 조회 응답 파싱 오류: ${e.message}")
                    callback(null)
                }
            } else {
                Log.e("[HTK]HealthKitBackgroundSyncWorker", "Presigned URL 조회 HTTP 오류: ${response.code}")
                callback(null)
            }
        }
    }
}
