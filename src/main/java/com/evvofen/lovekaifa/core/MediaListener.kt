package com.evvofen.lovekaifa.core

import android.util.Log
import com.evvofen.lovekaifa.core.WebRtcCallManager._ui
import com.evvofen.lovekaifa.core.WebRtcCallManager.endSession
import com.evvofen.lovekaifa.core.WebRtcCallManager.engine
import com.evvofen.lovekaifa.core.WebRtcCallManager.mainHandler
import com.evvofen.lovekaifa.core.WebRtcCallManager.onMediaConnected
import com.evvofen.lovekaifa.core.WebRtcCallManager.scope
import com.evvofen.lovekaifa.core.WebRtcCallManager.sendWebrtc
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.IceCandidate

/**
 * caller decides whether this side creates the offer once local media is ready.
 */
internal class MediaListener(private val caller: Boolean) : WebRtcEngine.Listener {

    override fun onLocalSdp(type: String, sdp: String) {
        // Without a callId the SDP has nowhere to go, so it is dropped.
        val callId = _ui.value.callId ?: return
        // The lowercased type serves as both action and SDP type, e.g. "OFFER" becomes "offer".
        val action = type.lowercase(Locale.ROOT)
        sendWebrtc(
            JSONObject()
                .put("action", action)
                .put("callId", callId)
                .put("sdp", JSONObject().put("type", action).put("sdp", sdp)),
        )
        Log.i("WebRtcCall", "→ $action sdpLen=${sdp.length}")
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        val callId = _ui.value.callId ?: return
        sendWebrtc(
            JSONObject()
                .put("action", "ice")
                .put("callId", callId)
                .put(
                    "candidate",
                    JSONObject()
                        .put("candidate", candidate.sdp)
                        .put("sdpMid", candidate.sdpMid ?: "0")
                        .put("sdpMLineIndex", candidate.sdpMLineIndex),
                ),
        )
    }

    override fun onIceConnected() {
        mainHandler.post { onMediaConnected() }
    }

    override fun onIceFailed() {
        mainHandler.post {
            // 上报后端 fail，然后结束会话
            val cid = _ui.value.callId
            // callId is read before endSession, and the report runs detached so the session ends
            // without waiting on it.
            if (!cid.isNullOrBlank()) scope.launch { reportIceFailure(cid) }
            endSession("连接失败（检查 TURN / 网络）")
        }
    }

    override fun onRemoteVideoTrack() {
        mainHandler.post {
            _ui.value = _ui.value.copy()
        }
    }

    override fun onLocalReady() {
        // Only the caller sends an offer; the callee answers the remote one.
        if (!caller) return
        Log.i("WebRtcCall", "local ready → createOffer")
        engine?.createOffer()
    }

    override fun onError(message: String) {
        Log.e("WebRtcCall", "engine: $message")
        // The error is set on the main thread, like every other UI state change here.
        mainHandler.post { _ui.value = _ui.value.copy(error = message) }
    }
}
