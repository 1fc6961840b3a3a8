package com.evvofen.lovekaifa.core

import android.util.Log
import com.evvofen.lovekaifa.data.WebRtcRepository

internal class WebRtcRefreshConfig(private val repo: WebRtcRepository) {

    suspend fun run() {
        // On failure only a warning is logged; the previous config and group flag are kept.
        runCatching { repo.getConfig() }
            .onSuccess { cfg ->
                WebRtcGroupCallManager.config = cfg
                // Requires both flags.
                WebRtcGroupCallManager._groupEnabled.value = cfg.enabled && cfg.groupCallEnabled
                Log.i("WebRtcGroup", "config group=${cfg.groupCallEnabled} max=${cfg.maxGroupMembers} ice=${cfg.iceServers.size}")
            }
            .onFailure { e -> Log.w("WebRtcGroup", "config fail: ${e.message}") }
    }
}
