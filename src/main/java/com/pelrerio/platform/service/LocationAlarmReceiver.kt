/*
 * Turns any broadcast it receives into a send-location command for LocationForegroundService. Both
 * branches build the same intent with ACTION_SEND_LOCATION and call startService, differing only
 * in their log text. As a result, an intent with another action or no action is handled like the
 * named one. Exceptions from startService are caught and only logged, so a refused start is
 * dropped without a retry.
 */
package com.pelrerio.platform.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.steadyseller.basic2.utils.Debug

class LocationAlarmReceiver : BroadcastReceiver() {
    
    companion object {
        /**
         * This value serves both as the action the first branch matches and as the action of the
         * command sent to the service, so the service receives it in every case.
         */
        const val ACTION_SEND_LOCATION = "com.pelrerio.platform.ACTION_SEND_LOCATION"
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        val timestamp = System.currentTimeMillis()
        Debug.printLog("###", "⏰ LocationAlarmReceiver 트리거됨")
        Debug.printLog("###", "   트리거 시간: ${java.text.SimpleDateFormat("HH:mm:ss.SSS").format(java.util.Date(timestamp))}")
        
        when (intent.action) {
            ACTION_SEND_LOCATION -> {
                Debug.printLog("###", "📡 위치 전송 요청 받음")
                
                // LocationForegroundService에 위치 전송 요청 전달
                val serviceIntent = Intent(context, LocationForegroundService::class.java).apply {
                    action = ACTION_SEND_LOCATION
                }
                
                try {
                    // startService can throw, for example under background start limits on newer
                    // Android versions, which is why it is wrapped.
                    context.startService(serviceIntent)
                    Debug.printLog("###", "✅ LocationForegroundService에 위치 전송 요청됨")
                } catch (e: Exception) {
                    Debug.printLog("###", "❌ LocationForegroundService 명령 실패: ${e.message}")
                }
            }
            else -> {
                Debug.printLog("###", "📡 기본 위치 전송 요청")
                
                // 기본적으로 위치 전송 요청
                val serviceIntent = Intent(context, LocationForegroundService::class.java).apply {
                    action = ACTION_SEND_LOCATION
                }
                
                try {
                    context.startService(serviceIntent)
                    Debug.printLog("###", "✅ 기본 위치 전송 요청됨")
                } catch (e: Exception) {
                    Debug.printLog("###", "❌ 기본 위치 전송 요청 실패: ${e.message}")
                }
            }
        }
    }
}
