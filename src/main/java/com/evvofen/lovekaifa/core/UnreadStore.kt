package com.evvofen.lovekaifa.core

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import org.json.JSONObject

/**
 * Unread counts of the customer-service sessions; built once by LoveKaifaApp.
 */
class UnreadStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("unread_store", Context.MODE_PRIVATE)
    private val _pending = MutableStateFlow(load())

    /** pendingId → messages from the other side not yet read. */
    val pending: StateFlow<Map<String, Int>> = _pending.asStateFlow()

    /** The session whose chat is open: its messages are read as they come. */
    @Volatile
    var openPendingId: String? = null
        private set

    fun countUp(pendingId: String) {
        if (pendingId == openPendingId) return
        save(_pending.updateAndGet { it + (pendingId to (it[pendingId] ?: 0) + 1) })
    }

    /** Opening a chat reads it; null when no chat is open. */
    fun open(pendingId: String?) {
        openPendingId = pendingId
        if (pendingId != null) save(_pending.updateAndGet { it - pendingId })
    }

    private fun load(): Map<String, Int> {
        val stored = runCatching { JSONObject(prefs.getString(KEY, null) ?: "{}") }.getOrElse { JSONObject() }
        return stored.keys().asSequence().associateWith { stored.optInt(it) }
    }

    private fun save(counts: Map<String, Int>) {
        prefs.edit().putString(KEY, JSONObject(counts).toString()).apply()
    }

    private companion object {
        const val KEY = "pending"
    }
}
