// Stand-in for the Kakao SDK's setup call (com.kakao.sdk.common.KakaoSdk); sign-in is not rebuilt.
package com.kakao.sdk.common

import android.content.Context

object KakaoSdk {
    fun init(context: Context, appKey: String) {}
}
