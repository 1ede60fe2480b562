package com.pelrerio.platform.viewmodel

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.pelrerio.platform.manager.LocationManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainViewModel : ViewModel() {
    /**
     * Starting address the web layer reads from url; it can only be changed from inside this
     * class, through _url.
     */
    private val _url = MutableStateFlow("https://m.stg.webapp.example")
    val url: StateFlow<String> = _url
    
    // Image upload related states
    val imageUploadCallback = mutableStateOf<String?>(null)
    val requestGalleryUpload = mutableStateOf(false)
    val requestCameraUpload = mutableStateOf(false)
    
    // Multiple image upload related states
    val multiImageUploadCallback = mutableStateOf<String?>(null)
    val requestMultiGalleryUpload = mutableStateOf(false)
    val maxImageCount = mutableStateOf(1)
    
    // Current location request from the page
    val currentLocationCallback = mutableStateOf<String?>(null)
    val requestCurrentLocation = mutableStateOf(false)

    // Push notification related state
    val pushUrl = mutableStateOf<String?>(null)

    private val _showDebugFloatingButton = MutableStateFlow(false)
    val showDebugFloatingButton: StateFlow<Boolean> = _showDebugFloatingButton

    val isHomeLoaded = mutableStateOf(false) // home 로딩되면 true로 설정
    
    // 버전 업데이트 관련 상태
    var showOptionalUpdate = mutableStateOf(false)  // 선택적 업데이트 다이얼로그
    var showMandatoryUpdate = mutableStateOf(false) // 강제 업데이트 다이얼로그
    var updateMessage = mutableStateOf("")  // 업데이트 메시지
    var isVersionChecked = mutableStateOf(false) // 버전 체크 완료 여부
    
    // LocationManager (Activity에서 초기화)
    var locationManager: LocationManager? = null
    
    init {
        // The flag is set as soon as the model is created, so anything waiting on the version
        // check goes ahead without a check having run.
        isVersionChecked.value = true
    }
    
    // 버전 비교 함수
    // currentVersion < latestVersion이면 true 반환
    private fun isVersionLess(currentVersion: String, latestVersion: String): Boolean {
        // Versions are compared numerically, part by part. "1.10" against "1.9" compares 10 with
        // 9, so 1.10 counts as newer.
        val currentParts = currentVersion.split(".")
        val latestParts = latestVersion.split(".")
        
        // Missing parts count as 0, so "1.2" and "1.2.0" are equal. A part that is not a number,
        // such as "3-beta", also counts as 0.
        val maxLength = maxOf(currentParts.size, latestParts.size)
        repeat(maxLength) { i ->
            val current = currentParts.getOrNull(i)?.toIntOrNull() ?: 0
            val latest = latestParts.getOrNull(i)?.toIntOrNull() ?: 0
            
            // The first part that differs decides the result. "1.2" against "1.2.1" gives 0 < 1,
            // so this returns true.
            if (current < latest) return true
            if (current > latest) return false
        }
        return false // 버전이 동일한 경우
    }
    
    // LocationManager 초기화 함수
    fun initializeLocationManager(context: Context) {
        // Each call replaces any earlier manager, so an instance held from a previous call is no
        // longer the one stored here.
        locationManager = LocationManager(context)
    }
}
