package com.evvofen.lovekaifa.core

import com.evvofen.lovekaifa.data.WebRtcGroupCall
import com.evvofen.lovekaifa.data.WebRtcRepository

/**
 * Any exception from the lookup becomes null, so a failure reads the same as no active call.
 */
internal suspend fun fetchActiveGroupCallOrNull(repo: WebRtcRepository, gid: String): WebRtcGroupCall? =
    runCatching { repo.getActiveGroupCall(gid) }.getOrNull()
