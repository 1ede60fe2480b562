/*
 * Turns the GPS JSON into a string and emits it on the shared gpsDataFlow.
 */
package com.pelrerio.platform.service

import com.pelrerio.platform.PelreRioApp
import org.json.JSONObject

internal suspend fun sendGpsDataToWebView(gpsData: JSONObject) {
    // Flow로 전송
    PelreRioApp.gpsDataFlow.emit(gpsData.toString())
}
