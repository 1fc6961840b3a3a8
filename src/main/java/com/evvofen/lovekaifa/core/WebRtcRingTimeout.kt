package com.evvofen.lovekaifa.core

import android.util.Log
import kotlinx.coroutines.delay

internal class WebRtcRingTimeout(private val sec: Int) {

    suspend fun run() {
        delay(sec * 1000L)
        val phase = WebRtcGroupCallManager._ui.value.phase
        // Do nothing if ringing ended during the delay.
        if (phase != WebRtcGroupCallManager.Phase.Outgoing && phase != WebRtcGroupCallManager.Phase.Incoming) return
        Log.i("WebRtcGroup", "local ring timeout")
        // Hosts keep the session open.
        if (!WebRtcGroupCallManager.isHost) WebRtcGroupCallManager.endSession("未接听")
    }
}
