package com.evvofen.lovekaifa.core

import android.util.Log
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import org.webrtc.IceCandidate

internal class EnsureLocalMediaListener : WebRtcMeshEngine.Listener {
    override fun onLocalSdp(peerUserId: String, type: String, sdp: String) {
        // Without a callId there is no call to address, so the SDP is dropped.
        val callId = WebRtcGroupCallManager._ui.value.callId ?: return
        WebRtcGroupCallManager.sendWebrtc(
            JSONObject()
                .put("action", type.lowercase())
                .put("callId", callId)
                .put("peerUserId", peerUserId)
                .put("sdp", JSONObject().put("type", type.lowercase()).put("sdp", sdp)),
        )
    }

    override fun onIceCandidate(peerUserId: String, candidate: IceCandidate) {
        // A candidate arriving before a callId exists is discarded, not queued.
        val callId = WebRtcGroupCallManager._ui.value.callId ?: return
        WebRtcGroupCallManager.sendWebrtc(
            JSONObject()
                .put("action", "ice")
                .put("callId", callId)
                .put("peerUserId", peerUserId)
                .put(
                    "candidate",
                    JSONObject()
                        .put("candidate", candidate.sdp)
                        .put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex),
                ),
        )
    }

    override fun onPeerConnected(peerUserId: String) {
        WebRtcGroupCallManager.mainHandler.post {
            WebRtcGroupCallManager._ui.update {
                it.copy(
                    phase = WebRtcGroupCallManager.Phase.InCall,
                    connectedAtMs = it.connectedAtMs ?: System.currentTimeMillis(),
                    participants = it.participants.map { p ->
                        if (p.userId == peerUserId) p.copy(connected = true) else p
                    },
                )
            }
        }
    }

    override fun onPeerFailed(peerUserId: String) {
        // A failed peer is only logged; its participant entry and the call phase stay unchanged.
        Log.w("WebRtcGroup", "peer failed $peerUserId")
    }

    override fun onRemoteVideoTrack(peerUserId: String) {
        // 远端视频轨道变化时递增 epoch
        WebRtcGroupCallManager.mainHandler.post {
            WebRtcGroupCallManager._ui.update { it.copy(remoteVideoEpoch = it.remoteVideoEpoch + 1) }
        }
    }

    override fun onLocalReady() {
        // Unlike the other callbacks, this runs on the caller's thread rather than being posted to
        // the main handler.
        WebRtcGroupCallManager.mediaStarted = true
        WebRtcGroupCallManager.applySpeaker()
    }

    override fun onError(message: String) {
        WebRtcGroupCallManager.mainHandler.post {
            WebRtcGroupCallManager._ui.update { it.copy(error = message) }
            WebRtcGroupCallManager.toast(message)
        }
    }
}
