/*
 * Keeps the app's user details, session token, messaging token, a camera-request flag and
 * arbitrary string pairs in one private SharedPreferences file. Each setter opens an editor and
 * calls apply(), so the write reaches disk asynchronously. Each string getter returns an empty
 * string when the key is absent, so a missing value looks the same as a stored empty one.
 */
package com.pelrerio.platform.utils

import android.content.Context
import android.content.SharedPreferences

object PreferenceUtils {
    private const val PREF_NAME = "user_prefs"

    private const val KEY_USER_ID = "sendbird_user_id"
    private const val KEY_NICKNAME = "sendbird_nickname"
    private const val KEY_PROFILE_URL = "sendbird_profile_url"

    // ✅ SendBird Session
    private const val KEY_SESSION_TOKEN = "sendbird_session_token"

    private const val KEY_CAMERA_REQUESTED = "camera_requested"

    // ✅ FCM Token
    private const val KEY_FCM_TOKEN = "fcm_token"

    /**
     * The same file name is passed on every call, so all methods here read and write one shared
     * file.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    // ✅ SendBird 유저 정보 저장
    fun saveSendbirdUserInfo(
        context: Context,
        userId: String,
        nickname: String,
        profileUrl: String,
        sessionToken: String
    ) {
        // All four values go into one editor and one apply(), so they are stored together rather
        // than as four separate writes.
        getPrefs(context).edit().apply {
            putString(KEY_USER_ID, userId)
            putString(KEY_NICKNAME, nickname)
            putString(KEY_PROFILE_URL, profileUrl)
            putString(KEY_SESSION_TOKEN, sessionToken)
            apply()
        }
    }

    // ✅ 유저 정보 getter
    fun getSendbirdUserId(context: Context): String =
        getPrefs(context).getString(KEY_USER_ID, "") ?: ""

    fun getSendbirdNickname(context: Context): String =
        getPrefs(context).getString(KEY_NICKNAME, "") ?: ""

    fun getSendbirdProfileUrl(context: Context): String =
        getPrefs(context).getString(KEY_PROFILE_URL, "") ?: ""

    fun getSendbirdSessionToken(context: Context): String =
        getPrefs(context).getString(KEY_SESSION_TOKEN, "") ?: ""

    // ✅ 카메라 권한 요청 여부
    fun hasRequestedCamera(context: Context): Boolean {
        // Reads false until markCameraRequested has run once, and nothing here resets it.
        return getPrefs(context).getBoolean(KEY_CAMERA_REQUESTED, false)
    }

    fun markCameraRequested(context: Context) {
        getPrefs(context).edit().putBoolean(KEY_CAMERA_REQUESTED, true).apply()
    }

    /**
     * The key comes from the caller and lands in the same file as the fixed keys, so a key equal
     * to one of them overwrites that value.
     */
    fun setWebKeyValue(context: Context, key: String, value: String) {
        getPrefs(context).edit().putString(key, value).apply()
    }

    // ✅ key-value getter
    fun getWebKeyValue(context: Context, key: String): String {
        // The elvis operator turns the nullable platform result into a non-null String for
        // callers.
        return getPrefs(context).getString(key, "") ?: ""
    }

    // ✅ FCM 토큰 저장
    fun saveFcmToken(context: Context, token: String) {
        getPrefs(context).edit().putString(KEY_FCM_TOKEN, token).apply()
    }

    // ✅ FCM 토큰 가져오기
    fun getFcmToken(context: Context): String {
        return getPrefs(context).getString(KEY_FCM_TOKEN, "") ?: ""
    }

}
