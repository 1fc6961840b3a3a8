package com.evvofen.lovekaifa.core

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.widget.Toast
import com.evvofen.lovekaifa.data.WebRtcConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * What WebRtcCallManager and WebRtcGroupCallManager each hold in the same way: the app and the
 * realtime socket they are bound to, the ringing with its incoming-call notification
 * ([notificationId]) and time-out, the call screen [screen], the audio route and toasts.
 */
internal class CallLink(
    private val scope: CoroutineScope,
    private val mainHandler: Handler,
    private val notificationId: Int,
    private val screen: Class<*>,
) {
    var appContext: Context? = null
        private set
    var realtime: RealtimeClient? = null
        private set
    private var eventsJob: Job? = null
    private var ringJob: Job? = null

    /** A new binding (a new app instance) replaces the collector of the previous one. */
    fun bind(app: Context, realtime: RealtimeClient, collect: suspend (RealtimeClient) -> Unit) {
        appContext = app.applicationContext
        this.realtime = realtime
        eventsJob?.cancel()
        eventsJob = scope.launch { collect(realtime) }
    }

    fun toast(msg: String) {
        val ctx = appContext ?: return
        mainHandler.post { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
    }

    fun sendWebrtc(payload: JSONObject) {
        realtime?.sendWebrtc(payload)
    }

    fun openCallScreen(context: Context) {
        context.startActivity(Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** An incoming call rings, with its notification, and opens the call screen when the app is in front. */
    fun ringIncoming(ctx: Context, title: String, text: String) {
        CallRingPlayer.startIncoming(ctx)
        IncomingCallChannels.notifyIncoming(ctx, notificationId, screen, title, text)
        if (AppActivityTracker.isInForeground) openCallScreen(ctx)
    }

    /** [onTimeout] runs with the ring time-out of [config] in seconds, unless the ringing stops first. */
    fun startRingTimeout(config: () -> WebRtcConfig?, onTimeout: suspend (Int) -> Unit) {
        ringJob?.cancel()
        ringJob = scope.launch { onTimeout(config()?.ringTimeoutSeconds ?: WebRtcConfig().ringTimeoutSeconds) }
    }

    fun stopRinging() {
        CallRingPlayer.stop()
        ringJob?.cancel()
        ringJob = null
        val ctx = appContext ?: return
        ctx.getSystemService(NotificationManager::class.java)?.cancel(notificationId)
    }

    fun startCallAudio() {
        runCatching { audioManager()?.mode = AudioManager.MODE_IN_COMMUNICATION }
    }

    fun setSpeakerphone(on: Boolean) {
        runCatching { audioManager()?.isSpeakerphoneOn = on }
    }

    fun endCallAudio() {
        runCatching {
            audioManager()?.apply {
                mode = AudioManager.MODE_NORMAL
                isSpeakerphoneOn = false
            }
        }
    }

    private fun audioManager(): AudioManager? =
        appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
}
