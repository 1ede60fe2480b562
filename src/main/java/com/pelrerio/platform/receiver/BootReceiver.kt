/*
 * Restarts step counting when certain broadcasts arrive. Boot completion and package-replaced
 * actions, as well as the package-restarted action, ask StepCounterManager to start counting and
 * then to check and restart its service. On Android 10 and later, the boot and update path stops
 * early if activity recognition is not granted, while the body-sensors result is only logged. The
 * restart path has no permission check. Exceptions from the manager are caught and logged so they
 * do not leave onReceive, and any other action is ignored.
 */
package com.pelrerio.platform.receiver

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.pelrerio.platform.service.StepCounterManager
import com.steadyseller.basic2.utils.Debug

/**
 * 부팅 완료 시 포그라운드 서비스 자동 재시작을 위한 리시버
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Debug.printLog("###", "BootReceiver onReceive: ${intent.action}")
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_REPLACED -> {
                Debug.printLog("###", "📱 부팅 완료 또는 앱 업데이트 감지 - 걸음수 서비스 자동 시작")
                
                // Android 10 이상에서 권한 확인
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // ACTIVITY_RECOGNITION became a runtime permission in API 29, so the check
                    // only runs from Q upward.
                    val hasActivityRecognition = ContextCompat.checkSelfPermission(
                        context, 
                        Manifest.permission.ACTIVITY_RECOGNITION
                    ) == PackageManager.PERMISSION_GRANTED
                    
                    val hasBodySensors = ContextCompat.checkSelfPermission(
                        context, 
                        Manifest.permission.BODY_SENSORS
                    ) == PackageManager.PERMISSION_GRANTED
                    
                    // Returning here means StepCounterManager is never created or asked to start.
                    if (!hasActivityRecognition) {
                        Debug.printLog("###", "❌ ACTIVITY_RECOGNITION 권한이 없어 걸음수 서비스를 시작할 수 없습니다")
                        return
                    }
                    
                    Debug.printLog("###", "BODY_SENSORS 권한: $hasBodySensors")
                }
                
                // Counting is started before the service check, and both calls share one try, so a
                // throw from startStepCounting also skips checkAndRestartService.
                try {
                    val stepCounterManager = StepCounterManager.getInstance(context)
                    
                    // 걸음수 서비스 시작
                    stepCounterManager.startStepCounting()
                    
                    // 서비스 상태 확인 후 재시작
                    stepCounterManager.checkAndRestartService()
                    
                    Debug.printLog("###", "✅ 부팅 시 포그라운드 서비스 기반 걸음수 측정 자동 시작 완료")
                    
                } catch (e: Exception) {
                    Debug.printLog("###", "❌ 부팅 시 걸음수 서비스 시작 실패: ${e.message}")
                    e.printStackTrace()
                }
            }

            // This branch makes the same two calls, but skips the permission check that the boot
            // and update path performs.
            Intent.ACTION_PACKAGE_RESTARTED -> {
                // 앱이 강제 종료 후 다시 시작되는 경우
                Debug.printLog("###", "📱 앱 강제 종료 후 재시작 감지 - 걸음수 서비스 재시작")
                
                try {
                    val stepCounterManager = StepCounterManager.getInstance(context)
                    stepCounterManager.startStepCounting()
                    stepCounterManager.checkAndRestartService()
                    
                    Debug.printLog("###", "✅ 앱 재시작 시 포그라운드 서비스 기반 걸음수 측정 시작 완료")
                    
                } catch (e: Exception) {
                    Debug.printLog("###", "❌ 앱 재시작 시 걸음수 서비스 시작 실패: ${e.message}")
                    e.printStackTrace()
                }
            }
        }
    }
}
