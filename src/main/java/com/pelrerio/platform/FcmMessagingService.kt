/*
 * Turns each incoming Firebase data message into a high-priority notification; tapping it opens
 * the app's launcher activity with a URL pulled from the message. onMessageReceived reads the
 * title, body and click action from the data map, then hands them to showNotification, which
 * creates the channel once and posts. onNewToken keeps the latest registration token in the
 * companion's pushToken and in preferences. getPushToken prefers the in-memory copy, so after a
 * process restart it reads storage until onNewToken runs again.
 */
package com.pelrerio.platform

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelrerio.platform.utils.PreferenceUtils
import com.steadyseller.basic2.utils.Debug

class FcmMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * In-memory token cache, null at the start of each process and set only by onNewToken.
         */
        var pushToken: String? = null

        /**
         * Invokes the callback synchronously and once, on the caller's thread; the exception
         * argument is null on both paths.
         */
        fun getPushToken(context: Context, callback: (String?, Exception?) -> Unit) {
            // 메모리에 토큰이 있으면 바로 반환
            pushToken?.let {
                callback(it, null)
            } ?: run {

                // 메모리에 없으면 SharedPreferences에서 조회
                // The token is null here if onNewToken has never stored one.
                callback(PreferenceUtils.getFcmToken(context), null)
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Debug.printLog("###", "FcmMessagingService onMessageReceived data = ${remoteMessage.data}")

        // ✅ 데이터 추출 (Data 전용 메시지 대응)
        val title = remoteMessage.data["title"] ?: ""
        val body = remoteMessage.data["body"] ?: ""
        // The snake_case key wins when both keys are present. With neither key, the empty string
        // parses to a Uri with no scheme, so pushUrl ends up empty.
        val clickAction = remoteMessage.data["click_action"] ?: remoteMessage.data["clickAction"] ?: ""
        val uri = Uri.parse(clickAction)
        // pelrerio-stg://open?url=... 형식일 때만 이동할 URL 추출
        val pushUrl = if (uri.scheme == "pelrerio-stg" && uri.host == "open") {
            uri.getQueryParameter("url") ?: ""
        } else {
            ""
        }

        // ✅ 데이터 처리 (예: 푸시 알림 표시)
        showNotification(this, title, body, pushUrl)
    }

    /**
     * FCM 토큰이 새로 발급되거나 갱신되면 호출됨
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Debug.printLog("###","FcmMessagingService fcm onNewToken = $token")
        // The memory copy is set first, so getPushToken sees the new token even before the
        // preference write completes.
        pushToken = token
        PreferenceUtils.saveFcmToken(applicationContext, token)

    }

    /**
     * ✅ 푸시 알림을 띄우는 함수
     */
    private fun showNotification(context: Context, messageTitle: String, messageBody: String, pushUrl: String) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        Debug.printLog("###","FcmMessagingService messageTitle = $messageTitle messageBody = $messageBody pushUrl = $pushUrl")
        // ✅ 1. 알림 채널 생성
        val channelId = "PELRERIO"
        val channelName = "PELRERIO"

        // Android keeps an existing channel's importance, lights and vibration, so the settings
        // below take effect only on first creation.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
                description = "PELRERIO 알림 채널"
                enableLights(true)
                lightColor = Color.BLACK
                enableVibration(true)
                setShowBadge(false)
            }

            notificationManager.createNotificationChannel(channel)
        }

        // ✅ Launcher 기본 Activity 가져오기
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            // NEW_TASK is required because a service is not an activity. If the package has no
            // launcher intent, a bare Intent() is used below and the extras are lost.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Below, pushUrl.hashCode() is the request code, so notifications with the same URL
            // share one PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras. An empty URL
            // hashes to 0.
            putExtra("push_url", pushUrl)
        }

        // ✅ PendingIntent 생성
        val pendingIntent = PendingIntent.getActivity(
            context,
            pushUrl.hashCode(),
            intent ?: Intent(),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // ✅ 2. 앱 로고 아이콘 가져오기
        val largeIcon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_notification_pelrerio)

        // ✅ 4. 알림 생성
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification_pelrerio) // 앱 실제 아이콘 사용
            .setContentTitle(messageTitle)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setColor(Color.BLACK)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // ✅ 5. 알림 표시
        val notificationId = (System.currentTimeMillis() % 10000).toInt()
        // The id is millis modulo 10000, always 0–9999. For example, 123456789 gives 6789. A later
        // notification with the same remainder replaces the earlier one.
        notificationManager.notify(notificationId, notification)
    }



}
