package com.evvofen.lovekaifa.core

import com.evvofen.lovekaifa.core.WebRtcCallManager.repository

/** ICE 最终失败时上报后端 fail */
internal suspend fun reportIceFailure(callId: String) {
    // Does nothing without a repository, and any failure of the report is swallowed.
    runCatching { repository?.fail(callId, "ice_failed") }
}
