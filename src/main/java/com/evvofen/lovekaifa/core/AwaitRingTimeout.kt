package com.evvofen.lovekaifa.core

import android.util.Log
import com.evvofen.lovekaifa.core.WebRtcCallManager.Phase
import com.evvofen.lovekaifa.core.WebRtcCallManager._ui
import com.evvofen.lovekaifa.core.WebRtcCallManager.asCaller
import com.evvofen.lovekaifa.core.WebRtcCallManager.cancel
import com.evvofen.lovekaifa.core.WebRtcCallManager.endSession
import kotlinx.coroutines.delay

internal suspend fun awaitRingTimeout(sec: Int) {
    // For example, 30 seconds waits 30000 ms.
    delay(sec * 1000L)
    // Acts only if still ringing; a call answered or ended meanwhile is left alone.
    if (_ui.value.phase == Phase.Outgoing || _ui.value.phase == Phase.Incoming) {
        Log.i("WebRtcCall", "local ring timeout")
        // The caller cancels the call; the callee ends it locally as unanswered.
        if (asCaller) cancel() else endSession("未接听")
    }
}
