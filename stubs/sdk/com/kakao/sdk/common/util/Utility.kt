// Stand-in for the Kakao SDK's key-hash helper (com.kakao.sdk.common.util.Utility).
package com.kakao.sdk.common.util

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest

object Utility {
    /** Base64 of the SHA-1 of the app's signing certificates. */
    @Suppress("DEPRECATION")
    fun getKeyHash(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val md = MessageDigest.getInstance("SHA")
        info.signatures?.forEach { md.update(it.toByteArray()) }
        return Base64.encodeToString(md.digest(), Base64.NO_WRAP)
    }
}
