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
 * Group calls in a project group: the call's state, which the group call screen shows, and the
 * mesh signalling behind it.
 */
object WebRtcGroupCallManager {
    enum class Phase { Idle, Incoming, Outgoing, InCall, Ended }

    data class UiState(
        val phase: Phase = Phase.Idle,
        val callId: String? = null,
        val groupId: String? = null,
    )

    internal val _ui = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _ui.asStateFlow()
    internal val _groupEnabled = MutableStateFlow(false)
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
        scope.launch { WebRtcRefreshConfig(repo).run() }
    }

    fun isInCall(): Boolean = _ui.value.phase != Phase.Idle && _ui.value.phase != Phase.Ended

    fun hangupOrLeave() {
        _ui.value = _ui.value.copy(phase = Phase.Ended)
    }
}
