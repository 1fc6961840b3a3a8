package com.evvofen.lovekaifa.core

import android.util.Log
import com.evvofen.lovekaifa.core.WebRtcCallManager.asCaller
import com.evvofen.lovekaifa.core.WebRtcCallManager.engine
import kotlinx.coroutines.delay

internal suspend fun setRemoteSdpWhenReady(type: String, sdp: String?, isSdpOffer: Boolean) {
    // 等待 engine 就绪，最多 5 秒
    var waited = 0
    // Polls every 40 ms, up to 5000 ms (125 checks), before dropping the SDP.
    while (engine == null && waited < 5000) {
        delay(40)
        waited += 40
    }
    val eng = engine ?: run {
        Log.e("WebRtcCall", "drop sdp, no engine")
        return
    }
    // The third argument is true only for an offer received by the callee.
    eng.setRemoteDescription(type, sdp!!, isSdpOffer && !asCaller)
}
