package com.evvofen.lovekaifa.core

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Ends an expired session: clears the stored tokens and tells MainActivity, through
 * [requireLogin], to go back to Login.
 */
class SessionManager(private val tokenStore: TokenStore) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var lastNotifiedAt = 0L

    private val _requireLogin = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /** Emits the server's message each time the session is found expired. */
    val requireLogin: SharedFlow<String> = _requireLogin.asSharedFlow()

    fun notifyUnauthorized(message: String) {
        val now = System.currentTimeMillis()
        // Several requests failing together end the session once.
        if (now - lastNotifiedAt < DEBOUNCE_MS) return
        lastNotifiedAt = now
        Log.w(TAG, "session expired: $message")
        scope.launch {
            runCatching { tokenStore.clear() }
            _requireLogin.emit(message)
        }
    }

    companion object {
        private const val TAG = "LoveKaifaSession"
        private const val DEBOUNCE_MS = 1_500L
        private val UNAUTHORIZED_TEXTS =
            listOf("未登录", "登录已失效", "登录已过期", "登录状态已失效", "token 无效", "认证失败", "unauthorized")

        /** True for HTTP 401, envelope code 401, or a message that says the login is no longer valid. */
        fun looksLikeUnauthorized(httpStatus: Int? = null, code: Int? = null, message: String? = null): Boolean {
            if (httpStatus == 401 || code == 401) return true
            val text = message?.lowercase() ?: return false
            return UNAUTHORIZED_TEXTS.any { text.contains(it) }
        }
    }
}
