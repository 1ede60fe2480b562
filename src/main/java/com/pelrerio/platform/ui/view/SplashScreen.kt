/*
 * Shows a full-screen black splash that plays a GIF from the app's assets once and then calls
 * onGifComplete. A SideEffect colours the system bars black after each composition. AndroidView
 * builds an ImageView whose Glide load sets the drawable, limits it to one loop, starts it and
 * listens for its end. Control returns to the caller only through that end-of-animation listener.
 */
package com.pelrerio.platform.ui.view

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.pelrerio.platform.viewmodel.MainViewModel
import com.steadyseller.basic2.utils.Debug

@Composable
fun SplashScreen(
    viewModel: MainViewModel,
    onGifComplete: () -> Unit = {}
) {
    val context = LocalContext.current

    // ✅ Compose 내에서 상태바/네비게이션바 색상 및 글씨 색상 설정
    SideEffect {
        (context as? Activity)?.let {
            // When the composition's context is not an Activity, the as? cast gives null and the
            // bars keep their current colours.
            val window = it.window
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            window.statusBarColor = android.graphics.Color.BLACK
            window.navigationBarColor = android.graphics.Color.BLACK
            // False selects light icons, which stay readable on the black bars set just above.
            insetsController.isAppearanceLightStatusBars = false
            insetsController.isAppearanceLightNavigationBars = false
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // remember keyed on onGifComplete keeps one factory lambda across recompositions and
        // builds a new one only when a different callback instance is passed.
        val factory: (Context) -> ImageView = remember(onGifComplete) {
            { context: Context ->
                ImageView(context).apply {
                    // CENTER_CROP fills the view and crops whichever edges overflow when the GIF's
                    // aspect ratio differs from the screen's.
                    scaleType = ImageView.ScaleType.CENTER_CROP

                    // Glide 로 assets 폴더 이미지 불러오기
                    Glide.with(this)
                        .asGif()
                        .load("file:///android_asset/splash.gif")
                        .into(object : CustomTarget<GifDrawable>() {
                            // Runs after Glide decodes the GIF. The loop count is set before
                            // start, so playback stops after one pass and reaches its end.
                            override fun onResourceReady(
                                resource: GifDrawable,
                                transition: Transition<in GifDrawable>?
                            ) {
                                // 1회만 재생
                                resource.setLoopCount(1)

                                setImageDrawable(resource)
                                resource.start()
                                // 애니메이션 종료 콜백 등록
                                resource.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                                    override fun onAnimationEnd(drawable: Drawable?) {
                                        super.onAnimationEnd(drawable)
                                        Debug.printLog("###","GIF 애니메이션 종료 감지")
                                        // This listener is the only caller of onGifComplete. The
                                        // target has no load-failure override, so a failed load
                                        // never reaches this call.
                                        onGifComplete()
                                    }
                                })
                            }
                            // Required by CustomTarget; the empty body leaves the GIF drawable in
                            // the ImageView.
                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })
                }
            }
        }

        AndroidView(
            factory = factory,
            modifier = Modifier.fillMaxSize()
        )
    }
}
