/*
 * Turns a permission-request result into a call to handleFilePermissionResult, so the result
 * callback can be passed around as one Function1 object. The MutableState holders are stored as
 * references, so the handler reads and writes the caller's current callback and camera URI state
 * rather than snapshots taken at construction.
 */
package com.pelrerio.platform.ui.view

import android.content.Context
import android.net.Uri
import android.webkit.ValueCallback
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.pelrerio.platform.viewmodel.MainViewModel
import com.steadyseller.basic2.webview.WebViewModule

/**
 * Adapts a Boolean callback to a call on handleFilePermissionResult, carrying the
 * file-chooser callback, picker launcher and camera URI state it needs.
 */
class FilePermissionResultHandler(
    private val context: Context,
    private val webIntentFilePathCallback: MutableState<ValueCallback<Array<Uri>>?>,
    private val filePickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val mainViewModel: MainViewModel,
    private val cameraImageUri: MutableState<Uri?>,
    private val webViewModule: WebViewModule
) : Function1<Boolean, Any> {
    /**
     * Nothing is checked here: true or false is forwarded unchanged, and the Any result is
     * whatever handleFilePermissionResult returns.
     */
    override fun invoke(allGranted: Boolean): Any {
        return handleFilePermissionResult(
            context = context,
            webIntentFilePathCallback = webIntentFilePathCallback,
            filePickerLauncher = filePickerLauncher,
            mainViewModel = mainViewModel,
            cameraImageUri = cameraImageUri,
            webViewModule = webViewModule,
            allGranted = allGranted
        )
    }
}
