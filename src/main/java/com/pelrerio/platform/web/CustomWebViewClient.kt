/*
 * Drives the app's main WebView and decides how it handles load errors, finished pages and
 * navigation. When the top-level document fails with a network-type error, the page is replaced by
 * a bundled error page. After any other page finishes, JavaScript is injected that publishes the
 * status bar height and the bottom inset as CSS variables. Pages whose host is not on a fixed list
 * of service domains also get forced body padding. Garmin OAuth confirm links are handed to
 * MainActivity to open in a Custom Tab, watch callback URLs stay in the WebView, and all other
 * navigation goes to BasicWebViewClient.
 */
package com.pelrerio.platform.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.WindowInsets
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.pelrerio.platform.MainActivity
import com.pelrerio.platform.viewmodel.MainViewModel
import com.steadyseller.basic2.lib.WebViewHandler
import com.steadyseller.basic2.utils.Debug
import com.steadyseller.basic2.webview.BasicWebViewClient
import java.net.URISyntaxException

/**
 * activity supplies resources, screen density and the window used to read insets. mainActivity
 * supplies the bottom safe area and the Custom Tab launcher. viewModel only receives the
 * isHomeLoaded flag.
 */
class CustomWebViewClient(
    private var activity: Activity,
    private val webViewHandler: WebViewHandler,
    private val viewModel: MainViewModel,
    private val mainActivity: MainActivity
) : BasicWebViewClient(activity, webViewHandler) {

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Debug.printLog("###", "CustomWebViewClient onPageStarted url = $url")
    }

    /**
     * Decides whether a failed load is shown as the local error page or passed to the base class.
     * The decision depends on which frame failed and on the error code.
     */
    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Only failures of the top-level document are replaced. A failed image or script inside a
        // page still goes to super, so one broken sub-resource does not throw away the whole page.
        if (request.isForMainFrame) {
            val errorCode = error.errorCode
            val description = error.description
            
            Debug.printLog("###", "CustomWebViewClient onReceivedError - errorCode: $errorCode, description: $description")
            
            // 네트워크 관련 에러 코드 체크
            if (isNetworkError(errorCode)) {
                Debug.printLog("###", "Network error detected, loading error.html")
                // 로컬 에러 페이지 로드
                view.loadUrl("file:///android_asset/error.html")
                // Returning here skips super.onReceivedError, so the base class never sees an
                // error that error.html has already replaced.
                return
            }
        }
        
        // 그 외의 경우는 기본 처리
        super.onReceivedError(view, request, error)
    }
    
    /**
     * Runs after every finished load. The local error page only gets a BASE_URL value. Every other
     * page sets isHomeLoaded and then gets safe-area JavaScript built from the current insets.
     */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        
        Debug.printLog("###", "CustomWebViewClient onPageFinished url = $url")
        
        // 로컬 에러 페이지인 경우 BASE_URL 주입하고 리턴
        if (url.startsWith("file:///android_asset/error.html")) {
            // Defines a global BASE_URL in the error page, using the same address as
            // MainViewModel's starting url. The check above uses startsWith, so the error page URL
            // with a query or fragment is matched too.
            view.evaluateJavascript("BASE_URL = 'https://m.stg.webapp.example';", null)
            Debug.printLog("###", "BASE_URL injected into error.html: https://m.stg.webapp.example")
            // Returning here leaves isHomeLoaded unchanged and skips the inset injection for the
            // error page.
            return
        }
        
        // home 로딩되면 true로 설정
        viewModel.isHomeLoaded.value = true

        // Safe area 값 계산 및 CSS 변수로 설정
        val safeAreaTop = getStatusBarHeight()  // 상태바 높이
        // Physical pixels, the same unit as getStatusBarHeight, so both values can be divided by
        // the same density below.
        val safeAreaBottom = mainActivity.getSafeAreaBottom()  // 하단 safe area (네비게이션 바 또는 제스처 영역)

        // CSS는 dp/장치독립픽셀을 사용하므로 physical pixel을 dp로 변환
        val density = activity.resources.displayMetrics.density
        // Int divided by Float gives a Float. For example, an 84 px status bar at density 2.625
        // becomes 32.0, which the script writes as '32.0px'.
        val safeAreaTopDp = safeAreaTop / density
        val safeAreaBottomDp = safeAreaBottom / density

        Debug.printLog("###", "StatusBar - Physical: ${safeAreaTop}px, CSS: ${safeAreaTopDp}px")
        Debug.printLog("###", "SafeArea Bottom - Physical: ${safeAreaBottom}px, CSS: ${safeAreaBottomDp}px")
        Debug.printLog("###", "Pixel Density: $density")

        // 외부 사이트인지 확인 (허용 도메인이 아닌 경우)
        val isExternal = isExternalSite(url)
        Debug.printLog("###", "Is external site: $isExternal for URL: $url")

        // JS 문자열 리터럴에 넣기 위해 이스케이프
        val jsSafeUrl = url.replace("\\", "\\\\").replace("'", "\\'")

        // ${'$'}{...} writes a literal ${...} into the Kotlin string. It therefore becomes a
        // JavaScript template placeholder that reads the JS constants safeAreaTop and
        // safeAreaBottom. Plain ${...} is filled in by Kotlin now. External pages also get body
        // padding and a style element with an id. Service pages get only the variables. jsSafeUrl,
        // used only in the external branch, escapes backslashes before quotes so the backslashes
        // added for quotes are not doubled again.
        val safeAreaJs = if (isExternal) {
            // 외부 사이트용: CSS padding과 스타일을 강제 적용 (dp 단위 사용)
            """
            (function() {
                // CSS 픽셀로 변환된 safe area 값 설정
                const safeAreaTop = '${safeAreaTopDp}px';
                const safeAreaBottom = '${safeAreaBottomDp}px';
                const root = document.documentElement;

                // CSS 변수 설정
                root.style.setProperty('--safe-area-top', safeAreaTop);
                root.style.setProperty('--safe-area-bottom', safeAreaBottom);
                root.style.setProperty('--safe-area-inset-top', safeAreaTop);
                root.style.setProperty('--safe-area-inset-bottom', safeAreaBottom);

                // 외부 사이트용 강제 패딩 적용 스타일
                const style = document.createElement('style');
                style.id = 'webapp-external-site-padding';
                style.textContent = `
                    :root {
                        --safe-area-top: ${'$'}{safeAreaTop} !important;
                        --safe-area-bottom: ${'$'}{safeAreaBottom} !important;
                        --safe-area-inset-top: ${'$'}{safeAreaTop} !important;
                        --safe-area-inset-bottom: ${'$'}{safeAreaBottom} !important;
                    }
                    body {
                        padding-top: ${'$'}{safeAreaTop} !important;
                        padding-bottom: ${'$'}{safeAreaBottom} !important;
                        box-sizing: border-box !important;
                        margin-top: 0 !important;
                        margin-bottom: 0 !important;
                    }
                    body > * {
                        box-sizing: border-box !important;
                    }
                `;
                document.head.appendChild(style);

                // 디버깅을 위한 콘솔 로그
                console.log('===== WEBAPP External Site Padding Applied =====');
                console.log('Top Padding:', safeAreaTop);
                console.log('Bottom Padding:', safeAreaBottom);
                console.log('URL:', '$jsSafeUrl');
                console.log('Physical pixels - Top: ${safeAreaTop}px, Bottom: ${safeAreaBottom}px');
                console.log('Pixel Density:', $density);
            })();
            """.trimIndent()
        } else {
            // 서비스 도메인용: CSS 변수 방식
            """
            (function() {
                // CSS 픽셀로 변환된 safe area 값 설정
                const safeAreaTop = '${safeAreaTopDp}px';
                const safeAreaBottom = '${safeAreaBottomDp}px';
                const root = document.documentElement;

                // CSS 변수 설정 (두 가지 방식 모두 지원)
                root.style.setProperty('--safe-area-top', safeAreaTop);
                root.style.setProperty('--safe-area-bottom', safeAreaBottom);
                root.style.setProperty('--safe-area-inset-top', safeAreaTop);
                root.style.setProperty('--safe-area-inset-bottom', safeAreaBottom);

                // 환경 변수 스타일 추가 (폴백용)
                const style = document.createElement('style');
                style.textContent = `
                    :root {
                        --safe-area-top: ${'$'}{safeAreaTop} !important;
                        --safe-area-bottom: ${'$'}{safeAreaBottom} !important;
                        --safe-area-inset-top: ${'$'}{safeAreaTop} !important;
                        --safe-area-inset-bottom: ${'$'}{safeAreaBottom} !important;
                    }
                `;
                document.head.appendChild(style);

                // 디버깅을 위한 콘솔 로그
                console.log('===== Safe Area Values (CSS pixels) =====');
                console.log('Top (Status Bar):', safeAreaTop);
                console.log('Bottom:', safeAreaBottom);
                console.log('Physical pixels - Top: ${safeAreaTop}px, Bottom: ${safeAreaBottom}px');
                console.log('Pixel Density:', $density);
                console.log('CSS Variables:');
                console.log('  --safe-area-inset-top:', getComputedStyle(root).getPropertyValue('--safe-area-inset-top'));
                console.log('  --safe-area-inset-bottom:', getComputedStyle(root).getPropertyValue('--safe-area-inset-bottom'));
            })();
            """.trimIndent()
        }

        // The result callback is null, so nothing waits on the script or reads back its value.
        view.evaluateJavascript(safeAreaJs, null)
    }

    /**
     * Returns the status bar height in physical pixels. It falls back to 0 when neither source
     * yields a value.
     */
    private fun getStatusBarHeight(): Int {
        var result = 0
        // Looks up the framework dimen by name. A result of 0 means it does not exist, which is
        // why the check below uses > 0.
        val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = activity.resources.getDimensionPixelSize(resourceId)
        }
        // Android 11+ 에서는 WindowInsets 사용
        if (result == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Used only when the dimen lookup gave 0 on API 30 or later. rootWindowInsets is null
            // while the decor view is not attached, and the elvis operator turns that case into 0.
            result = activity.window.decorView.rootWindowInsets?.getInsets(WindowInsets.Type.statusBars())?.top ?: 0
        }
        return result
    }

    /**
     * 외부 사이트인지 확인
     * @param url 확인할 URL
     * @return 외부 사이트면 true, 아니면 false
     */
    private fun isExternalSite(url: String): Boolean {
        // 서비스 도메인 패턴 (localhost 포함)
        val allowedDomains = listOf(
            "m.dev.webapp.example",
            "m.stg.webapp.example",
            "m.webapp.example",
            "dev.webapp.example",
            "stg.webapp.example",
            "webapp.example",
            "localhost"
        )

        return try {
            // Host comparison is case-insensitive because of lowercase(). Matching requires an
            // exact host or a dot-separated suffix. For example, shop.m.webapp.example matches
            // webapp.example through ".webapp.example", but evilwebapp.example does not.
            val host = Uri.parse(url).host?.lowercase()

            if (host.isNullOrEmpty()) {
                // host를 파싱할 수 없으면 안전하게 false 반환
                false
            } else {
                // 서비스 도메인 또는 localhost가 아니면 외부 사이트
                !allowedDomains.any { domain ->
                    host == domain || host.endsWith(".$domain")
                }
            }
        } catch (e: Exception) {
            // Any exception while parsing also returns false, so the page is handled as a service
            // page.
            Debug.printLog("###", "Error parsing URL for external site check: $url, error: ${e.message}")
            // 파싱 실패 시 안전하게 false 반환
            false
        }
    }

    /**
     * Checks are ordered: the Garmin confirm page first, then the watch callbacks, then the base
     * class. Matching is a plain substring test on the full URL, so query strings can trigger it
     * as well.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        
        // Garmin OAuth 링크 감지
        if (url.contains("connect.garmin.com/partner/oauth2Confirm")) {
            Debug.printLog("###", "Garmin OAuth URL detected: $url")
            // MainActivity의 Custom Tabs 실행 로직으로 처리
            return handleGarminOAuth(url)
        }
        
        // Garmin OAuth 완료 후 redirect URL 감지
        if (isGarminCallbackUrl(url)) {
            Debug.printLog("###", "Garmin OAuth callback URL detected, processing in main WebView: $url")
            // Returning false lets this WebView load the callback itself instead of passing it to
            // the base class.
            return false // false 반환으로 메인 WebView에서 계속 로딩
        }
        
        return super.shouldOverrideUrlLoading(view, request)
    }
    
    /**
     * Garmin OAuth URL을 Custom Tab으로 연다
     */
    private fun handleGarminOAuth(url: String): Boolean {
        // Whether the navigation is treated as handled depends entirely on the Boolean returned by
        // MainActivity.
        return mainActivity.openGarminOAuthInCustomTab(url)
    }
    
    /**
     * Garmin OAuth 완료 후 콜백 URL인지 확인
     */
    private fun isGarminCallbackUrl(url: String): Boolean {
        // Substring checks, so a callback path followed by more characters also matches.
        return url.contains("m.dev.webapp.example/watchCallback") ||
               url.contains("m.stg.webapp.example/watchCallback") ||
               url.contains("m.webapp.example/watchCallback")
    }
    
    /**
     * 특수 스킴에 대응하기 위한 메소드.
     */
    private fun handleUrl(url: String): Boolean {
        try {
            if (URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url)) return false
            val uri = Uri.parse(url)
            return when (uri.scheme) {
                "intent" -> startSchemeIntent(url)
                else -> {
                    try {
                        activity.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                uri
                            ))
                        true
                    } catch (e: Exception) {
                        false
                    }
                }
            }
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * url 에 `intent://`와 같이 입력된 경우 처리. 앱이 없으면 마켓으로 이동.
     */
    private fun startSchemeIntent(url: String): Boolean {
        val schemeIntent: Intent = try {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } catch (e: URISyntaxException) {
            return false
        }

        try {
            activity.startActivity(schemeIntent)
            return true
        } catch (e: ActivityNotFoundException) {
            val packageName = schemeIntent.`package`
            if (!packageName.isNullOrBlank()) {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$packageName")))
                return true
            }
        }

        return false
    }

    /**
     * 구 API 대응 url loading
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Garmin OAuth 링크 감지
        if (url.contains("connect.garmin.com/partner/oauth2Confirm")) {
            // Repeats the same Garmin checks as the WebResourceRequest overload, so both overloads
            // route these URLs the same way.
            Debug.printLog("###", "Garmin OAuth URL detected (deprecated method): $url")
            // MainActivity의 Custom Tabs 실행 로직으로 처리
            return handleGarminOAuth(url)
        }
        
        // Garmin OAuth 완료 후 redirect URL 감지
        if (isGarminCallbackUrl(url)) {
            Debug.printLog("###", "Garmin OAuth callback URL detected (deprecated method), processing in main WebView: $url")
            return false // false 반환으로 메인 WebView에서 계속 로딩
        }
        
        // URLs that are neither the Garmin confirm page nor a callback get the base class's
        // deprecated-overload handling.
        return super.shouldOverrideUrlLoading(view, url)
    }
    
    /**
     * 네트워크 에러 코드 판별
     */
    private fun isNetworkError(errorCode: Int): Boolean {
        // The codes are WebViewClient constants inherited through BasicWebViewClient. Any code not
        // listed here, for example an authentication or file error, falls through to
        // super.onReceivedError.
        return when (errorCode) {
            ERROR_HOST_LOOKUP -> true           // 호스트 조회 실패 (DNS 에러)
            ERROR_CONNECT -> true               // 연결 실패
            ERROR_TIMEOUT -> true               // 타임아웃
            ERROR_UNSUPPORTED_SCHEME -> true    // 지원하지 않는 스킴
            ERROR_IO -> true                    // IO 에러
            ERROR_FAILED_SSL_HANDSHAKE -> true  // SSL 핸드셰이크 실패
            else -> false
        }
    }
}
