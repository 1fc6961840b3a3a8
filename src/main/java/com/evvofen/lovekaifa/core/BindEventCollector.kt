package com.evvofen.lovekaifa.core

import com.evvofen.lovekaifa.core.WebRtcCallManager._ui
import com.evvofen.lovekaifa.core.WebRtcCallManager.isInCall
import com.evvofen.lovekaifa.core.WebRtcCallManager.mainHandler
import com.evvofen.lovekaifa.core.WebRtcCallManager.onSignal
import com.evvofen.lovekaifa.core.WebRtcCallManager.toast
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal object BindEventCollector : FlowCollector<JSONObject> {

    override suspend fun emit(ev: JSONObject) {
        when (ev.optString("type")) {
            "webrtc", "webrtc_ack" -> {
                // Events without a JSON object payload are dropped silently.
                val payload = ev.optJSONObject("payload") ?: return
                val type    = ev.optString("type")
                // The type is read before posting so signal handling always runs on the main
                // thread.
                mainHandler.post { onSignal(type, payload) }
            }
            "error" -> {
                // A missing or blank message is ignored.
                val msg = ev.optJSONObject("payload")
                    ?.optString("message")
                    .takeIf { !it.isNullOrBlank() } ?: return
                // Errors are shown only while a call is active; otherwise they are discarded.
                if (isInCall()) {
                    mainHandler.post {
                        _ui.value = _ui.value.copy(error = msg)
                        toast(msg)
                    }
                }
            }
        }
    }
}
