package com.evvofen.lovekaifa.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat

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

    /** An incoming call on this channel; it opens the call screen [screen], full screen when locked. */
    fun notifyIncoming(ctx: Context, id: Int, screen: Class<*>, title: String, text: String) {
        ensureIncomingChannel(ctx)
        val open = PendingIntent.getActivity(
            ctx,
            0,
            Intent(ctx, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(ctx, INCOMING_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .build()
        runCatching { ctx.getSystemService(NotificationManager::class.java)?.notify(id, notification) }
            .onFailure { Log.w("IncomingCall", "incoming notification: ${it.message}") }
    }
}
