package com.evvofen.lovekaifa.core

import android.content.Context
import com.evvofen.lovekaifa.data.WebRtcConfig
import com.evvofen.lovekaifa.data.WebRtcRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * One-to-one voice and video calls: the call's state, which the call screen shows, and the
 * signalling behind it.
 */
object WebRtcCallManager {
    enum class Phase { Idle, Outgoing, Incoming, Accepted, Connecting, Connected, Ended }

    data class UiState(
        val phase: Phase = Phase.Idle,
        val callId: String? = null,
        val isVideo: Boolean = false,
        val peerName: String? = null,
        val peerAvatar: String? = null,
        val peerRole: String? = null,
        val micEnabled: Boolean = true,
        val cameraEnabled: Boolean = true,
        val speakerOn: Boolean = false,
        val connectedAtMs: Long? = null,
        val error: String? = null,
    )

    internal val _ui = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _ui.asStateFlow()
    internal val _enabled = MutableStateFlow(false)
    internal var config: WebRtcConfig? = null
    internal var repository: WebRtcRepository? = null
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var appContext: Context? = null
    private var realtime: RealtimeClient? = null

    fun bind(app: Context, repo: WebRtcRepository, realtime: RealtimeClient) {
        appContext = app.applicationContext
        repository = repo
        this.realtime = realtime
    }

    /** Reloads the call configuration in the background; safe to call from any callback. */
    fun refreshConfig() {
        val repo = repository ?: return
        scope.launch { refreshConfig(repo) }
    }

    fun isInCall(): Boolean = _ui.value.phase != Phase.Idle && _ui.value.phase != Phase.Ended

    fun hangup() {
        val callId = _ui.value.callId
        if (callId != null) scope.launch { runCatching { repository?.hangup(callId) } }
        _ui.value = _ui.value.copy(phase = Phase.Ended)
    }
}
