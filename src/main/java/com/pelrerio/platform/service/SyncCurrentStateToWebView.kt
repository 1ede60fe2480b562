/*
 * Emits pause or running status JSON as strings on the shared appForegroundFlow.
 */
package com.pelrerio.platform.service

import com.pelrerio.platform.PelreRioApp
import org.json.JSONObject

internal suspend fun syncPauseStatusToWebView(pauseStatus: JSONObject) {
    PelreRioApp.appForegroundFlow.emit(pauseStatus.toString())
}

/**
 * Shares the flow with pause status, so collectors must tell them apart by content.
 */
internal suspend fun syncRunningStatusToWebView(runningStatus: JSONObject) {
    PelreRioApp.appForegroundFlow.emit(runningStatus.toString())
}
