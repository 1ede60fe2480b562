package com.pelrerio.platform.ui.view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelrerio.platform.viewmodel.MainViewModel
import com.steadyseller.basic2.webview.WebViewModule

/**
 * Adapts a Boolean callback to a call on handleLocationPermissionResult, holding the loading state and
 * focus action it uses.
 */
class LocationPermissionResultHandler(

    private val context: Context,
    private val mainViewModel: MainViewModel,
    private val isLoading: MutableState<Boolean>,
    private val clearFocus: () -> Unit,
    private val webViewModule: WebViewModule
) : Function1<Boolean, Any> {
    /**
     * The Boolean is forwarded as isGranted.
     */
    override fun invoke(isGranted: Boolean): Any {
        return handleLocationPermissionResult(
            context = context,
            mainViewModel = mainViewModel,
            isLoading = isLoading,
            clearFocus = clearFocus,
            webViewModule = webViewModule,
            isGranted = isGranted
        )
    }
}
