package com.evvofen.lovekaifa.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * The notification channel that incoming calls ring on.
 */
object IncomingCallChannels {
    const val INCOMING_CHANNEL_ID = "incoming_call"

    fun ensureIncomingChannel(context: Context) {
        // Channels exist from Android 8; before that a notification needs none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(INCOMING_CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(INCOMING_CHANNEL_ID, "来电", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "语音、视频通话来电"
            },
        )
    }
}
