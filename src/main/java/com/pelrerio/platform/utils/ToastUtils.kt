/*
 * Shows a text message in a Compose view laid over the activity's decor view, fades it in, and
 * removes it after a delay. Only one message is kept at a time. The object remembers the last view
 * and its timer job, and each new call cancels that job and removes the old view before adding its
 * own. The timer runs on the main dispatcher, so the fade-out and removal happen on the UI thread.
 * Because the view and job live in a singleton, calls are expected on the main thread.
 */
package com.pelrerio.platform.utils

import android.app.Activity
import android.view.Gravity
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ToastUtils {

    private var toastJob: Job? = null
    private var lastToastView: ComposeView? = null

    fun showCustomToast(
        activity: Activity,
        message: String,
        duration: Long = 3000L,
        top: Boolean = false
    ) {
        // The cast requires the decor view to be a FrameLayout, and any other type throws
        // ClassCastException.
        val rootLayout = activity.window.decorView as FrameLayout

        // ✅ 이전 Toast/Job 정리
        toastJob?.cancel()
        lastToastView?.let { rootLayout.removeView(it) }

        val composeView = ComposeView(activity).apply {
            // The view starts transparent so the animation below can fade it from 0 to 1 over 200
            // ms.
            alpha = 0f
            setContent {
                CustomToastContent(message)
            }
            elevation = 8f
        }

        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // For example, top = false gives BOTTOM or CENTER_HORIZONTAL, which places the toast
            // centred near the bottom edge.
            gravity = (if (top) Gravity.TOP else Gravity.BOTTOM) or Gravity.CENTER_HORIZONTAL
            // The same margin is set top and bottom, but only the edge matching the gravity
            // visibly moves the toast. At density 2.0, 100 dp becomes 200 px.
            val margin = dpToPx(100, activity)
            setMargins(0, margin, 0, margin)
        }

        rootLayout.addView(composeView, layoutParams)
        // The view is remembered so that the next call can remove it right away.
        lastToastView = composeView

        // Fade-in
        composeView.animate().alpha(1f).setDuration(200).start()

        // 자동 제거
        toastJob = CoroutineScope(Dispatchers.Main).launch {
            // Because delay is cancellable, a newer call that cancels this job stops the fade-out
            // before it starts.
            delay(duration)
            composeView.animate().alpha(0f).setDuration(200).withEndAction {
                rootLayout.removeView(composeView)
                // The reference is cleared only if no newer toast has replaced it, so a later
                // toast's reference survives this end action.
                if (lastToastView === composeView) lastToastView = null
            }.start()
        }
    }

    @Composable
    private fun CustomToastContent(message: String) {
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .background(
                    color = Color(0xBF323232), // 반투명 검정
                    shape = MaterialTheme.shapes.medium
                )
                .padding(horizontal = 16.dp, vertical = 10.dp)
        ) {
            // Because the box wraps its content, centring only shows when the message wraps onto
            // several lines.
            Text(
                text = message,
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
        }
    }

    /**
     * The result is truncated toward zero, so 100 dp at density 2.625 gives 262 px.
     */
    private fun dpToPx(dp: Int, activity: Activity): Int {
        val density = activity.resources.displayMetrics.density
        return (dp * density).toInt()
    }
}
