/*
 * Builds the main Compose screen: a WebView inside a remembered FrameLayout, a splash overlay held
 * for at least five seconds, and an optional draggable debug button. Other code sets request flags
 * and JavaScript callback names on MainViewModel. LaunchedEffects here watch each flag, clear it,
 * and start the matching launcher for the gallery, camera, multi-image, location or file-chooser
 * flow. Each launcher's result becomes a JSON payload that is passed back by evaluating the stored
 * callback name in the WebView, while page file inputs are answered through the WebView's
 * ValueCallback. Pending push URLs load once the home page has loaded, unless GPS tracking is
 * active or paused.
 */
package com.pelrerio.platform.ui.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.BackHandler
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.Gson
import com.pelrerio.platform.manager.CurrentLocationHelper
import com.pelrerio.platform.utils.ImageUploadUtils
import com.pelrerio.platform.utils.PreferenceUtils
import com.pelrerio.platform.viewmodel.MainViewModel
import com.steadyseller.basic2.lib.WebViewHandler
import com.steadyseller.basic2.utils.Debug
import com.steadyseller.basic2.webview.WebViewModule
import kotlinx.coroutines.delay
import org.json.JSONObject
import kotlin.math.roundToInt

@Composable
fun MainScreen(
    webView: WebViewModule,
    viewModel: MainViewModel = viewModel(),
    webViewHandler: WebViewHandler,
    onWebViewCreated: (WebViewModule) -> Unit,
    onChildWebViewContainerCreated: (FrameLayout) -> Unit,
    getTopWebView: () -> WebView?
) {
    // These reads subscribe the composable to view-model state, so a change to the home-loaded
    // flag, the push URL or the start URL recomposes the screen and re-keys the effects below.
    val context = LocalContext.current
    val isHomeLoaded by viewModel.isHomeLoaded
    val pushUrl by viewModel.pushUrl
    val url by viewModel.url.collectAsState()

    // Shared with the location permission handler, which sets it to true while a position is being
    // fetched and back to false when the helper answers.
    val isLoading = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    // GIF 애니메이션 상태
    var showSplash by remember { mutableStateOf(true) }
    var gifCompleted by remember { mutableStateOf(false) }
    // Taken once, at the first composition, so the minimum splash time is measured from when the
    // screen first appeared, not from a later recomposition.
    val splashStartTime = remember { System.currentTimeMillis() }

    // 플로팅 버튼 상태 (위치 및 메뉴 표시 여부)
    var floatingButtonOffset by remember { mutableStateOf(Offset(50f, 100f)) }  // 초기 위치 설정
    var showDebugMenu by remember { mutableStateOf(false) }  // 메뉴 표시 여부
    val showDebugFloatingButton = viewModel.showDebugFloatingButton.collectAsState().value  // 플로팅 버튼 표시 여부

    // Remembered so the same container survives recomposition; the one instance is both placed in
    // the view tree by AndroidView and handed to onChildWebViewContainerCreated.
    val layout = remember { FrameLayout(context) }

    // The GPS warmup runs only if fine location is already granted; this effect never asks for the
    // permission itself.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            CurrentLocationHelper.warmup(context)
        } else {
            Debug.printLog("###", "⏭️ GPS 워밍업 생략 - 위치 권한 없음")
        }
    }

    // 스플래시 GIF 애니메이션 완료 체크
    LaunchedEffect(gifCompleted) {
        if (gifCompleted) {
            // 스플래시 시작부터 최소 5초간 표시되도록 보장
            val currentTime = System.currentTimeMillis()
            val elapsedTime = currentTime - splashStartTime
            val minimumDisplayTime = 5000L // 5초

            // For example, if the GIF finishes 3200 ms after the start, it waits 1800 ms more. If
            // it finishes at 6000 ms, it hides the splash at once.
            if (elapsedTime < minimumDisplayTime) {
                val remainingTime = minimumDisplayTime - elapsedTime
                Debug.printLog("###", "스플래시 최소 시간 보장: ${remainingTime}ms 대기")
                delay(remainingTime)
            }

            Debug.printLog("###", "스플래시 종료 - 총 표시 시간: ${System.currentTimeMillis() - splashStartTime}ms")
            showSplash = false
        }
    }

    // === 파일 업로드 관련 Launcher 및 Permission ===
    // Saved with the screen's state, so a photo target survives the activity's recreation while the
    // camera app is open.
    var tempImageUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // The camera result callback reads this URI, so it must be set before cameraLauncher.launch.
    // Both permission paths assign it first.
    var imageUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    // Single-image pick. Every outcome answers the page's imageUploadCallback, if one is set: an
    // error payload, a cancel payload when the URI is null, or the upload result on success.
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // The two branches below are mutually exclusive. A false success or a null result
            // takes the error path; only a true success with a non-null result reaches
            // handleFileUploadResult.
            ImageUploadUtils.uploadImageFromUri(context, uri) { success, result ->
                if (!success || result == null) {
                    val errorData = mapOf(
                        "success" to false,
                        "message" to "File upload fail"
                    )
                    // Gson builds a JSON object string and JSONObject.quote wraps it as a
                    // JavaScript string literal. For example, {"success":false} becomes
                    // "{\"success\":false}", so the page callback receives a string to parse
                    // rather than an object.
                    val errorJson = JSONObject.quote(Gson().toJson(errorData))
                    viewModel.imageUploadCallback.value?.let { callback ->
                        webView.evaluateJavascript("$callback($errorJson)", null)
                    }
                }
                // This runs only for a successful upload; a failure was answered above.
                result?.takeIf { success }?.let { fileResult ->
                    ImageUploadUtils.handleFileUploadResult(
                        context,
                        fileResult,
                        viewModel.imageUploadCallback.value,
                        getTopWebView()
                    )
                }
            }
        } else {
            // 사용자가 갤러리 선택을 취소한 경우
            val cancelData = mapOf(
                "success" to false,
                "message" to "user cancelled",
                "cancelled" to true,
                "reason" to "userCancelled"
            )
            val cancelJson = JSONObject.quote(Gson().toJson(cancelData))
            viewModel.imageUploadCallback.value?.let { callback ->
                webView.evaluateJavascript("$callback($cancelJson)", null)
            }
        }
    }

    // TakePicture writes into the URI passed at launch and only reports a boolean, so the uploaded
    // file is read back from the saved imageUri.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success && imageUri != null) {
            // The null check just above makes the non-null assertion hold at the moment of the
            // call.
            ImageUploadUtils.uploadImageFromUri(context, imageUri!!) { uploaded, result ->
                if (uploaded && result != null) {
                    ImageUploadUtils.handleFileUploadResult(
                        context,
                        result,
                        viewModel.imageUploadCallback.value,
                        getTopWebView()
                    )
                } else {
                    val errorData = mapOf(
                        "success" to false,
                        "message" to "File upload fail"
                    )
                    val errorJson = JSONObject.quote(Gson().toJson(errorData))
                    viewModel.imageUploadCallback.value?.let { callback ->
                        webView.evaluateJavascript("$callback($errorJson)", null)
                    }
                }
            }
        } else {
            // 사용자가 카메라 촬영을 취소한 경우
            val cancelData = mapOf(
                "success" to false,
                "message" to "user cancelled",
                "cancelled" to true,
                "reason" to "userCancelled"
            )
            val cancelJson = JSONObject.quote(Gson().toJson(cancelData))
            viewModel.imageUploadCallback.value?.let { callback ->
                webView.evaluateJavascript("$callback($cancelJson)", null)
            }
        }
    }

    // A granted camera permission goes straight into a capture with a fresh URI. A denial is
    // reported to the page as cancelled with reason permissionDenied, so the page can tell it
    // apart from a user cancel.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            val uri = ImageUploadUtils.createImageUri(context)
            tempImageUri = uri
            imageUri = uri
            cameraLauncher.launch(uri)
        } else {
            // 카메라 권한이 거부된 경우
            val errorData = mapOf(
                "success" to false,
                "message" to "camera permission denied",
                "cancelled" to true,
                "reason" to "permissionDenied"
            )
            val errorJson = JSONObject.quote(Gson().toJson(errorData))
            viewModel.imageUploadCallback.value?.let { callback ->
                webView.evaluateJavascript("$callback($errorJson)", null)
            }
        }
    }

    // 이미지 개수 제한 가져오기
    val maxImageCount = viewModel.maxImageCount.value

    // 다중 이미지 선택용 ActivityResultLauncher (Android 13+ Photo Picker)
    val photoPickerLauncher = remember(maxImageCount) {
        // This holder is recreated when maxImageCount changes, and the effect below reads the
        // launcher through it with .value.
        mutableStateOf<ActivityResultLauncher<PickVisualMediaRequest>?>(null)
    }
    // PickMultipleVisualMedia requires maxItems greater than 1, so a limit of 1 is raised to 2
    // here and trimmed in the callback. A limit of 5 stays 5.
    photoPickerLauncher.value = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(
            maxItems = maxImageCount.coerceAtLeast(2)  // 최소 2개 이상 (maxItems는 1보다 커야 함)
        )
    ) { uris ->
        if (uris.isNotEmpty()) {
            // maxCount 제한 - Photo Picker가 제한하지 않을 경우 대비
            val limitedUris = if (maxImageCount == 1 && uris.size > 1) {
                // With maxImageCount 1, picking two images keeps only the first URI. For larger
                // limits the list is passed through unchanged.
                Debug.printLog("###", "PhotoPicker: Selected ${uris.size} images, limiting to 1 (maxCount: $maxImageCount)")
                listOf(uris.first())  // 첫 번째 이미지만 선택
            } else {
                uris
            }

            Debug.printLog("###", "PhotoPicker: ${limitedUris.size} images selected (maxItems: $maxImageCount)")
            // The multi-upload result string is forwarded quoted as a JS literal to
            // multiImageUploadCallback. Any failure, or a null result, sends the generic
            // multi-upload error instead.
            ImageUploadUtils.uploadMultipleImagesFromUris(context, limitedUris) { success, result ->
                if (success && result != null) {
                    val jsonResult = JSONObject.quote(result)
                    viewModel.multiImageUploadCallback.value?.let { callback ->
                        webView.evaluateJavascript("$callback($jsonResult)", null)
                    }
                } else {
                    val errorData = mapOf(
                        "success" to false,
                        "message" to "Multi file upload fail"
                    )
                    val errorJson = JSONObject.quote(Gson().toJson(errorData))
                    viewModel.multiImageUploadCallback.value?.let { callback ->
                        webView.evaluateJavascript("$callback($errorJson)", null)
                    }
                }
            }
        } else {
            // 사용자가 갤러리 선택을 취소한 경우
            val cancelData = mapOf(
                "success" to false,
                "message" to "user cancelled",
                "cancelled" to true,
                "reason" to "userCancelled"
            )
            val cancelJson = JSONObject.quote(Gson().toJson(cancelData))
            viewModel.multiImageUploadCallback.value?.let { callback ->
                webView.evaluateJavascript("$callback($cancelJson)", null)
            }
        }
    }

    // Android 12 이하용 갤러리 multi-select launcher (기존 방식 사용)
    val legacyGalleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Multi-select pickers return their URIs in clipData, while a single pick may come
            // back only in data. Both shapes are collected into one list.
            val data = result.data
            val uris = mutableListOf<Uri>()

            // ClipData 처리 (다중 선택)
            data?.clipData?.let { clipData ->
                for (i in 0 until clipData.itemCount) {
                    clipData.getItemAt(i)?.uri?.let { uris.add(it) }
                }
            }
            // 단일 선택 fallback
            if (data?.clipData == null) {
                data?.data?.let { uris.add(it) }
            }

            if (uris.isNotEmpty()) {
                // maxCount보다 더 많이 선택한 경우 에러 반환
                if (uris.size > maxImageCount) {
                    // Unlike the photo picker path, an over-limit selection is rejected, not
                    // trimmed. With a limit of 3 and 5 picked, the page gets reason
                    // maxCountExceeded and nothing is uploaded.
                    Debug.printLog("###", "LegacyGallery: Selected ${uris.size} images, exceeds maxCount $maxImageCount - returning error")

                    val errorData = mapOf(
                        "success" to false,
                        "message" to "최대 ${maxImageCount}개까지만 선택할 수 있습니다.",
                        "reason" to "maxCountExceeded"
                    )
                    val errorJson = JSONObject.quote(Gson().toJson(errorData))

                    viewModel.multiImageUploadCallback.value?.let { callback ->
                        webView.evaluateJavascript("$callback($errorJson)", null)
                    }
                } else {
                    Debug.printLog("###", "LegacyGallery: ${uris.size} images selected (max: $maxImageCount)")

                    // This is the same upload and answer scheme as the photo picker callback,
                    // going to multiImageUploadCallback.
                    ImageUploadUtils.uploadMultipleImagesFromUris(context, uris) { success, resultJson ->
                        if (success && resultJson != null) {
                            val jsonResult = JSONObject.quote(resultJson)
                            viewModel.multiImageUploadCallback.value?.let { callback ->
                                webView.evaluateJavascript("$callback($jsonResult)", null)
                            }
                        } else {
                            val errorData = mapOf(
                                "success" to false,
                                "message" to "Multi file upload fail"
                            )
                            val errorJson = JSONObject.quote(Gson().toJson(errorData))
                            viewModel.multiImageUploadCallback.value?.let { callback ->
                                webView.evaluateJavascript("$callback($errorJson)", null)
                            }
                        }
                    }
                }
            } else {
                // 선택된 이미지가 없는 경우 (사용자 취소)
                val cancelData = mapOf(
                    "success" to false,
                    "message" to "user cancelled",
                    "cancelled" to true,
                    "reason" to "userCancelled"
                )
                val cancelJson = JSONObject.quote(Gson().toJson(cancelData))
                viewModel.multiImageUploadCallback.value?.let { callback ->
                    webView.evaluateJavascript("$callback($cancelJson)", null)
                }
            }
        } else {
            // 사용자가 갤러리 선택을 취소한 경우 (RESULT_CANCELED)
            val cancelData = mapOf(
                "success" to false,
                "message" to "user cancelled",
                "cancelled" to true,
                "reason" to "userCancelled"
            )
            val cancelJson = JSONObject.quote(Gson().toJson(cancelData))
            viewModel.multiImageUploadCallback.value?.let { callback ->
                webView.evaluateJavascript("$callback($cancelJson)", null)
            }
        }
    }

    // 갤러리 업로드 요청 처리
    val requestGalleryUpload = viewModel.requestGalleryUpload.value
    // A one-shot trigger: the flag is reset to false before launching, so the effect does not fire
    // again for the same request, and a later true value re-keys it.
    LaunchedEffect(requestGalleryUpload) {
        if (requestGalleryUpload) {
            viewModel.requestGalleryUpload.value = false
            galleryLauncher.launch("image/*")
        }
    }

    // 카메라 업로드 요청 처리
    val requestCameraUpload = viewModel.requestCameraUpload.value
    LaunchedEffect(requestCameraUpload) {
        if (requestCameraUpload) {
            viewModel.requestCameraUpload.value = false

            // The when subject is the GRANTED constant, so the first branch matches only when
            // checkSelfPermission returns that value. Any other result falls to the permission
            // request.
            when (PackageManager.PERMISSION_GRANTED) {
                context.checkSelfPermission(Manifest.permission.CAMERA) -> {
                    val uri = ImageUploadUtils.createImageUri(context)
                    tempImageUri = uri
                    imageUri = uri
                    cameraLauncher.launch(uri)
                }

                else -> {
                    // 카메라 권한 요청
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    // 첫 요청 표시
                    PreferenceUtils.markCameraRequested(context)
                }
            }
        }
    }

    // 다중 갤러리 업로드 요청 처리 (OS 버전별 분기)
    val requestMultiGalleryUpload = viewModel.requestMultiGalleryUpload.value
    // Keyed on maxImageCount as well, so the effect is re-keyed when the limit changes along with
    // the flag.
    LaunchedEffect(requestMultiGalleryUpload, maxImageCount) {
        if (requestMultiGalleryUpload) {
            viewModel.requestMultiGalleryUpload.value = false

            Debug.printLog("###", "MultiImagePicker: Android ${android.os.Build.VERSION.SDK_INT}, maxCount: $maxImageCount")

            // Android 13+ (API 33+)는 PhotoPicker 사용, Android 12 이하는 갤러리 직접 사용
            if (android.os.Build.VERSION.SDK_INT < 33) {
                // Android 12 이하에서는 갤러리를 직접 호출
                Debug.printLog("###", "LegacyGallery: Android 12 이하 감지, 갤러리 Intent 사용")

                // On API levels below 33 a gallery ACTION_PICK intent with multi-select is built
                // instead of the photo picker, and its result goes to legacyGalleryLauncher.
                val intent = Intent(Intent.ACTION_PICK).apply {
                    type = "image/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }

                // 설치된 갤러리 앱 확인하고 특정 앱 선택 시도
                val packageManager = context.packageManager
                // This lists the activities able to handle the pick intent, so a preferred package
                // is pinned only if it is actually installed and resolves the intent.
                val resolveInfoList = packageManager.queryIntentActivities(intent, 0)

                // 인기 있는 갤러리 앱들의 패키지명 (우선순위 순)
                val galleryPackages = listOf(
                    "com.sec.android.gallery3d",          // Samsung 갤러리
                    "com.google.android.apps.photos",      // 구글 포토
                    "com.android.gallery3d",              // AOSP 갤러리
                    "com.miui.gallery",                    // Xiaomi 갤러리
                    "com.oneplus.gallery"                  // OnePlus 갤러리
                )

                // 설치된 갤러리 앱 중 우선순위가 높은 것을 선택
                var selectedPackage: String? = null
                // The first package in list order that appears among the resolvers wins. If none
                // match, the intent stays implicit and the system chooses.
                for (galleryPackage in galleryPackages) {
                    if (resolveInfoList.any { it.activityInfo.packageName == galleryPackage }) {
                        selectedPackage = galleryPackage
                        break
                    }
                }

                // 갤러리 앱을 찾았으면 명시적으로 설정
                if (selectedPackage != null) {
                    // Pinning the package skips the app chooser. If that launch throws, the catch
                    // below falls back to a generic content picker.
                    intent.setPackage(selectedPackage)
                    Debug.printLog("###", "LegacyGallery: 갤러리 앱 선택됨 - $selectedPackage")
                }

                // 갤러리로 직접 시도, 실패 시에만 선택기 표시
                try {
                    // 먼저 갤러리 Intent로 시도
                    legacyGalleryLauncher.launch(intent)
                } catch (e: Exception) {
                    // The fallback uses ACTION_GET_CONTENT with CATEGORY_OPENABLE, so only
                    // openable content is offered. Its result reaches the same legacy callback and
                    // limit check.
                    Debug.printLog("###", "LegacyGallery: 갤러리 직접 열기 실패, 기본 선택기 사용")
                    // 실패 시 기본 ACTION_GET_CONTENT 사용
                    val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "image/*"
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                    legacyGalleryLauncher.launch(fallbackIntent)
                }
            } else {
                // Android 13+에서는 PhotoPicker 사용
                Debug.printLog("###", "PhotoPicker: Android 13+ 감지, PhotoPicker 사용")
                // The launcher is read from the holder; if it is null, nothing launches and the
                // page receives no answer.
                photoPickerLauncher.value?.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            }
        }
    }

    // === 현재 위치 요청 (페이지 호출 -> 권한 -> LocationPermissionResultHandler) ===
    val focusManager = LocalFocusManager.current
    // This is built on each composition from the current context, view model, loading state and
    // focus manager. The permission result is passed straight to it as a boolean.
    val onLocationPermissionResult = LocationPermissionResultHandler(context, viewModel, isLoading, { focusManager.clearFocus() }, webView)
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> onLocationPermissionResult(granted) }

    val requestCurrentLocation = viewModel.requestCurrentLocation.value
    LaunchedEffect(requestCurrentLocation) {
        if (requestCurrentLocation) {
            // The flag is cleared before the permission request, so the request fires once per
            // true value.
            viewModel.requestCurrentLocation.value = false
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // === 웹 파일 선택 (onShowFileChooser -> 권한 -> FilePermissionResultHandler -> picker) ===
    val webIntentFilePathCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val cameraImageUri = remember { mutableStateOf<Uri?>(null) }
    // This is the result path for page file inputs. An empty selection is passed as null, which
    // tells the WebView the chooser was cancelled, and the stored callback is then cleared so it
    // is answered only once.
    val filePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        webIntentFilePathCallback.value?.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
        webIntentFilePathCallback.value = null
    }
    // This receives the stored chooser callback and the picker launcher, so after the permission
    // result it can either open the picker or answer the page with null.
    val onFilePermissionResult = FilePermissionResultHandler(
        context, webIntentFilePathCallback, filePickerLauncher, viewModel, cameraImageUri, webView
    )
    // The request asks for one permission, and the handler gets true only if every entry in the
    // result map is granted.
    val filePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results -> onFilePermissionResult(results.values.all { it }) }

    // This installs the chrome client once per WebView instance. Replacing it here means file
    // inputs in this WebView route through the permission flow below.
    LaunchedEffect(webView) {
        webView.webChromeClient = object : WebChromeClient() {
            // Returning true takes ownership of filePathCallback, so the app must answer it
            // exactly once: through the picker result, through a null from the permission handler,
            // or through a null here when a newer chooser supersedes it.
            override fun onShowFileChooser(
                view: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // 이전 선택이 끝나지 않았으면 취소로 돌려준다
                webIntentFilePathCallback.value?.onReceiveValue(null)
                webIntentFilePathCallback.value = filePathCallback
                // API 33 and above use the image-only media permission; older levels use
                // READ_EXTERNAL_STORAGE.
                val permission = if (android.os.Build.VERSION.SDK_INT >= 33) {
                    Manifest.permission.READ_MEDIA_IMAGES
                } else {
                    Manifest.permission.READ_EXTERNAL_STORAGE
                }
                filePermissionLauncher.launch(arrayOf(permission))
                return true
            }
        }
    }

    // WebView 컨테이너 생성 콜백 호출
    LaunchedEffect(Unit) {
        // Runs once per composition lifetime, after the first composition, so the callback
        // receives the same remembered container that AndroidView places in the layout.
        onChildWebViewContainerCreated(layout)
    }

    // WebView 생성 콜백 호출
    LaunchedEffect(webView) {
        onWebViewCreated(webView)
    }

    // Re-keyed on both values, so a push URL that arrives before the home page has loaded waits
    // until isHomeLoaded turns true.
    LaunchedEffect(isHomeLoaded, pushUrl) {
        if (isHomeLoaded && !pushUrl.isNullOrEmpty()) {
            // GPS 트래킹 체크 - 운동 기록 중에는 Push URL 처리 차단
            val isTracking = viewModel.locationManager?.trackingStatus ?: false
            val isPaused = viewModel.locationManager?.isPaused ?: false

            if (isTracking || isPaused) {
                Debug.printLog("###", "⚠️ GPS 운동 기록 중(tracking: $isTracking, paused: $isPaused)이므로 Push URL 페이지 이동을 차단합니다: $pushUrl")
                // Push URL 처리 취소
                viewModel.pushUrl.value = null
                return@LaunchedEffect
            }

            // Any value starting with "http", including https, is used as is. A path such as
            // "/notice/1" is appended to the fixed base host.
            val fullUrl = if (pushUrl!!.startsWith("http")) {
                pushUrl!!
            } else {
                "https://m.stg.platform.example" + pushUrl!!
            }

            Debug.printLog("###", "Navigating to push URL: $fullUrl")

            // loadUrl is queued on the view's message queue instead of being called from the
            // effect. The push URL is then cleared, so the same value does not load again on a
            // later re-key.
            webView.post {
                webView.loadUrl(fullUrl)
            }
            // URL 처리 후 초기화
            viewModel.pushUrl.value = null
        }
    }

    BackHandler(enabled = false) {
        webView.evaluateJavascript("onBackPressed()", null)
    }

    // Box children stack in order, so the splash and the debug controls draw over the WebView.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.White)
    ) {
        // WebView를 렌더링
        AndroidView(
            factory = {
                FrameLayout(it).apply {
                    // The factory runs once when the view is created. The start URL is loaded only
                    // there, so a later change to url does not reload the page through this view.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    setBackgroundColor(android.graphics.Color.WHITE)
                    addView(layout)

                    layout.setBackgroundColor(android.graphics.Color.WHITE)
                    layout.addView(webView)

                    webView.setBackgroundColor(android.graphics.Color.WHITE)
                    webView.loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // GIF 스플래시 화면
        AnimatedVisibility(
            visible = showSplash,
            exit = fadeOut(animationSpec = tween(500))
        ) {
            // The splash sits above the WebView, so the page can load underneath it. Setting
            // gifCompleted starts the minimum-time wait, which then clears showSplash and plays
            // the 500 ms fade.
            SplashScreen(
                viewModel = viewModel,
                onGifComplete = {
                    Debug.printLog("###", "GIF 재생 완료")
                    gifCompleted = true
                }
            )
        }

        // 플로팅 디버그 버튼
        if (showDebugFloatingButton) {
            // The offset state is in pixels and is rounded to whole pixels for placement. It
            // starts at 50, 100 and moves by each drag delta.
            Box(
                modifier = Modifier
                    .offset { IntOffset(floatingButtonOffset.x.roundToInt(), floatingButtonOffset.y.roundToInt()) }
                    .size(50.dp)
                    .shadow(5.dp, CircleShape)
                    .background(Color.Blue, CircleShape)
                    .pointerInput(Unit) {
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            floatingButtonOffset = Offset(
                                floatingButtonOffset.x + dragAmount.x,
                                floatingButtonOffset.y + dragAmount.y
                            )
                        }
                    }
                    .pointerInput(Unit) {
                        // This detector also closes the open debug menu as soon as a drag starts.
                        detectDragGestures(
                            onDragStart = { showDebugMenu = false },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                floatingButtonOffset = Offset(
                                    floatingButtonOffset.x + dragAmount.x,
                                    floatingButtonOffset.y + dragAmount.y
                                )
                            }
                        )
                    }
                    .padding(8.dp)
            ) {
                IconButton(onClick = { showDebugMenu = !showDebugMenu }) {
                    Icon(Icons.Filled.Settings, contentDescription = "Settings")
                }
            }
        }

        // 디버그 메뉴 표시
        if (showDebugMenu) {
            // Dismissing the dialog, or running an action, clears showDebugMenu, which removes the
            // dialog from composition.
            Dialog(onDismissRequest = { showDebugMenu = false }) {
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // This loads a bundled asset page into whichever WebView getTopWebView
                        // returns. If that is null, nothing loads, but the menu still closes.
                        Button(
                            onClick = {
                                getTopWebView()?.loadUrl("file:///android_asset/interface_test.html")
                                showDebugMenu = false
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(4.dp)
                        ) {
                            Text(text = "Interface Test")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Location permission result for the page's current-location call: the location, or an error,
 * goes to the page's callback as quoted JSON.
 */
internal fun handleLocationPermissionResult(
    context: Context,
    mainViewModel: MainViewModel,
    isLoading: MutableState<Boolean>,
    clearFocus: () -> Unit,
    webViewModule: WebViewModule,
    isGranted: Boolean
): Any {
    // Focus is cleared before anything else, so it happens even when no callback is registered.
    clearFocus()
    // With no page callback stored, the function returns before fetching a location, and nothing
    // is sent to the page.
    val callback = mainViewModel.currentLocationCallback.value ?: return Unit
    // A local helper that sends a payload to the stored callback as a quoted JSON string literal,
    // the same format the screen's upload answers use.
    fun answer(data: Map<String, Any>) {
        webViewModule.evaluateJavascript("$callback(${JSONObject.quote(Gson().toJson(data))})", null)
    }
    // A denial is answered with reason permissionDenied and no location fetch, and isLoading is
    // left unchanged.
    if (!isGranted) {
        answer(mapOf("success" to false, "message" to "location permission denied", "reason" to "permissionDenied"))
        return Unit
    }
    // isLoading stays true until the helper's callback runs. Both the success and the error path
    // set it back to false before answering.
    isLoading.value = true
    CurrentLocationHelper.getCurrentLocation(context) { location, error ->
        isLoading.value = false
        // On success the payload carries latitude, longitude and accuracy taken from the returned
        // location.
        if (location != null) {
            answer(
                mapOf(
                    "success" to true,
                    "latitude" to location.latitude,
                    "longitude" to location.longitude,
                    "accuracy" to location.accuracy
                )
            )
        } else {
            // Without a location, the helper's error message is sent, or "location unavailable" if
            // the error is also null.
            answer(mapOf("success" to false, "message" to (error?.message ?: "location unavailable")))
        }
    }
    return Unit
}

/**
 * File-input permission result: the picker opens when all were granted, otherwise the chooser's
 * callback gets null so the page's file input is released.
 */
internal fun handleFilePermissionResult(
    context: Context,
    webIntentFilePathCallback: MutableState<ValueCallback<Array<Uri>>?>,
    filePickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    mainViewModel: MainViewModel,
    cameraImageUri: MutableState<Uri?>,
    webViewModule: WebViewModule,
    allGranted: Boolean
): Any {
    Debug.printLog("###", "File chooser permissions granted: $allGranted")
    if (allGranted) {
        filePickerLauncher.launch("*/*")
    } else {
        // Answering null releases the page's file input, and clearing the holder keeps the
        // callback from being answered a second time.
        webIntentFilePathCallback.value?.onReceiveValue(null)
        webIntentFilePathCallback.value = null
    }
    return Unit
}
