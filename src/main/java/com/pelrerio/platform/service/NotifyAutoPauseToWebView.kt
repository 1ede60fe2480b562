package com.pelrerio.platform.service

import com.pelrerio.platform.PelreRioApp
import org.json.JSONObject

/**
 * 웹뷰에 자동 일시정지 알림
 */
internal suspend fun notifyAutoPauseToWebView(autoPauseData: JSONObject) {
    // PelreRioApp을 통해 웹뷰로 전달
    // SharedFlow를 통한 웹뷰 전달
    PelreRioApp.appForegroundFlow.emit(autoPauseData.toString())
}
