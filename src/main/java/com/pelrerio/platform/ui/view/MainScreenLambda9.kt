package com.pelrerio.platform.ui.view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelrerio.platform.viewmodel.MainViewModel
import com.steadyseller.basic2.webview.WebViewModule

/**
 * Adapts a Boolean callback to a call on `MainScreen$lambda$10`, holding the loading state and
 * focus action it uses.
 */
class MainScreenLambda9(

    private val context: Context,
    private val mainViewModel: MainViewModel,
    private val isLoading: MutableState<Boolean>,
    private val focusManager: () -> Unit,
    private val webViewModule: WebViewModule
) : Function1<Boolean, Any> {
    /**
     * The Boolean is forwarded as isGranted.
     */
    override fun invoke(p1: Boolean): Any {
        return `MainScreen$lambda$10`(
            context = context,
            mainViewModel = mainViewModel,
            isLoading = isLoading,
            focusManager = focusManager,
            webViewModule = webViewModule,
            isGranted = p1
        )
    }
}
