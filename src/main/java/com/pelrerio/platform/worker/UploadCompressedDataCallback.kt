/*
 * Reports a compressed-data upload to a function callback as a boolean: true only for a 2xx HTTP
 * status, false for any other status or a network error, and the response body is never read.
 */
package com.pelrerio.platform.worker

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 압축된 데이터 업로드를 위한 콜백 클래스
 */
class UploadCompressedDataCallback(
    private val callback: (Boolean) -> Unit
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        Log.e("[HTK]HealthKitBackgroundSyncWorker", "데이터 업로드 네트워크 오류: ${e.message}")
        callback(false)
    }
    
    override fun onResponse(call: Call, response: Response) {
        response.use {
            val success = response.isSuccessful
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "데이터 업로드 ${if (success) "성공" else "실패"}: HTTP ${response.code}")
            callback(success)
        }
    }
}
