/*
 * Runs one-time process setup: network client, utility library, global cookie manager, login SDKs
 * and the attribution SDK, then subscribes to its deep-link results. The companion holds three
 * process-wide MutableSharedFlows. deepLinkFlow receives decoded deep-link values from the
 * subscription. The flows use default settings, with no replay and no buffer. An emit therefore
 * suspends until current collectors take the value, and a value emitted while nothing collects is
 * dropped.
 */
package com.pelrerio.platform

import android.app.Application
import android.webkit.CookieManager
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLinkResult
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.util.Utility
import com.navercorp.nid.NaverIdLoginSDK
import com.pelrerio.platform.network.RetrofitClient
import com.steadyseller.basic2.lib.Basic2
import com.steadyseller.basic2.utils.Debug
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class PelreRioApp : Application() {

    companion object {
        /**
         * No replay, so a collector must already be subscribed when a deep link arrives or the
         * value is lost.
         */
        val deepLinkFlow = MutableSharedFlow<String>() // 전역 딥링크 데이터 공유

        // GPS 데이터 전달용 플로우
        val gpsDataFlow = MutableSharedFlow<String>()

        // 앱 포그라운드 진입 전달용 플로우
        val appForegroundFlow = MutableSharedFlow<String>()
    }

    override fun onCreate() {
        super.onCreate()

        // 네트워크
        RetrofitClient.init(this)

        // basic 라이브러리 초기화
        Basic2.initialize(this)
        Debug.IS_DEBUG_INTERNAL_LOG = false

        // 전역 CookieManager 초기화 (중요!)
        initializeCookieManager()

        // 카카오 초기화
        KakaoSdk.init(this, "YOUR_KAKAO_APP_KEY")

        // 네이버 초기화
        NaverIdLoginSDK.initialize(
            this,
            "YOUR_NAVER_CLIENT_ID",
            "YOUR_NAVER_CLIENT_SECRET",
            getString(R.string.app_name)
        )

        Timber.i("SampleApp Initialized")
        
        // 카카오 키 해시 출력
        Debug.printLog(Utility.getKeyHash(this))

        // AppsFlyer 초기화
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, this)

        // AppsFlyer 디버그 로그 비활성화
        AppsFlyerLib.getInstance().setDebugLog(false)

        // AppsFlyer 시작
        AppsFlyerLib.getInstance().start(this)

        // ✅ AppsFlyer 딥링크 리스너 설정
        AppsFlyerLib.getInstance().subscribeForDeepLink { deepLinkResult ->
            when (deepLinkResult.status) {
                // Only this branch can emit. NOT_FOUND and ERROR just log.
                DeepLinkResult.Status.FOUND -> {
                    Debug.printLog("###","Deep link found")
                    val deepLink = deepLinkResult.deepLink
                    try {
                        Debug.printLog("###","The DeepLink data is: $deepLink")
                        // deepLinkValue may be null; it is a var so the decoded form can replace
                        // it.
                        var deepLinkDestination = deepLink.deepLinkValue

                        // URL 디코딩
                        deepLinkDestination?.let {
                            if (it.isNotEmpty()) {
                                // Decodes percent escapes and turns "+" into a space, so
                                // "a%3Fid%3D7" becomes "a?id=7". A malformed escape such as "%zz"
                                // throws, and the raw value is kept.
                                deepLinkDestination = try {
                                    URLDecoder.decode(it, "UTF-8")
                                } catch (e: Exception) {
                                    Debug.printLog("###","URL Decoding failed: ${e.localizedMessage}")
                                    it
                                }
                            }
                        }

                        // ✅ 딥링크 유형 로그
                        if (deepLink.isDeferred == true) {
                            Debug.printLog("###","This is a deferred deep link")
                        } else {
                            Debug.printLog("###","This is a direct deep link")
                        }

                        // Flow 발행
                        deepLinkDestination?.takeIf { it.isNotEmpty() }?.let { deepLinkForEmit ->
                            CoroutineScope(Dispatchers.Default).launch {
                                // Emitting in a coroutine on Dispatchers.Default lets the SDK
                                // callback return without waiting for collectors.
                                deepLinkFlow.emit(deepLinkForEmit)
                            }
                            // Logged right after launch, so this line can appear before collectors
                            // receive the value.
                            Debug.printLog("###","deepLinkDestination emitted: $deepLinkDestination")
                        }


                    } catch (e: Exception) {
                        // Any exception in the FOUND block ends up here with this fixed message.
                        Debug.printLog("###","DeepLink data came back null")
                    }
                }
                DeepLinkResult.Status.NOT_FOUND -> {
                    Debug.printLog("###","Deep link not found")
                }
                DeepLinkResult.Status.ERROR -> {
                    Debug.printLog("###","There was an error getting Deep Link data: ${deepLinkResult.error}")
                }
            }
        }

    }

    /**
     * 전역 CookieManager 초기화
     */
    private fun initializeCookieManager() {
        // A cookie-manager failure is logged and app startup continues.
        try {
            val cookieManager = CookieManager.getInstance()
            
            // 모든 WebView에서 쿠키 허용
            cookieManager.setAcceptCookie(true)
            
            // 쿠키 즉시 플러시하여 영구 저장소에 동기화
            cookieManager.flush()
            
            // Reached only when both cookie calls above returned without throwing.
            Debug.printLog("###","Global CookieManager initialized successfully")
            
        } catch (e: Exception) {
            Debug.printLog("###","Failed to initialize CookieManager: ${e.localizedMessage}")
        }
    }
}
