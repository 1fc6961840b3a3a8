package com.evvofen.lovekaifa.core

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/** 连接 RealtimeClient 信令事件 */
internal object BindEventCollector : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        when (value.optString("type")) {
            "webrtc", "webrtc_ack" -> {
                val p = value.optJSONObject("payload") ?: return
                // A message without a payload object is dropped. onSignal is posted to the main
                // handler, so it never runs on the collecting coroutine.
                WebRtcGroupCallManager.mainHandler.post { WebRtcGroupCallManager.onSignal(value.optString("type"), p) }
            }
            "error" -> {
                // 仅在通话中提示错误
                val msg = value.optJSONObject("payload")?.optString("message")
                if (!msg.isNullOrBlank() && WebRtcGroupCallManager.isInCall()) {
                    // Both the UI error and the toast are applied on the main thread.
                    WebRtcGroupCallManager.mainHandler.post {
                        WebRtcGroupCallManager._ui.update { it.copy(error = msg) }
                        WebRtcGroupCallManager.toast(msg)
                    }
                }
            }
        }
    }
}
