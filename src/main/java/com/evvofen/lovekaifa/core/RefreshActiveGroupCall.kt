package com.evvofen.lovekaifa.core

import com.evvofen.lovekaifa.data.WebRtcRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshActiveGroupCall(repo: WebRtcRepository, gid: String) {
    val data = runCatching { repo.getActiveGroupCall(gid) }.getOrNull()
    // The snapshot is always written on the main thread; immediate avoids a redispatch when
    // already there.
    withContext(Dispatchers.Main.immediate) {
        WebRtcGroupCallManager.putActiveSnapshot(gid, data)
    }
}
