package com.evvofen.lovekaifa.core

import android.util.Log
import com.evvofen.lovekaifa.core.WebRtcCallManager._enabled
import com.evvofen.lovekaifa.core.WebRtcCallManager.config
import com.evvofen.lovekaifa.data.WebRtcRepository

internal suspend fun refreshConfig(repo: WebRtcRepository) {
    // Exceptions from getConfig are logged, not thrown; on failure the previous config and enabled
    // flag stay as they were.
    runCatching { repo.getConfig() }.fold(
        onSuccess = { cfg ->
            config = cfg
            _enabled.value = cfg.enabled
            Log.i("WebRtcCall", "config enabled=${cfg.enabled} ice=${cfg.iceServers.size} ring=${cfg.ringTimeoutSeconds}")
        },
        onFailure = { Log.w("WebRtcCall", "config fail: ${it.message}") },
    )
}
