package com.evvofen.lovekaifa.core

import org.json.JSONObject

/**
 * Who is on the other end of a call, keyed by accId (the peer's user id).
 */
data class CallPeerProfile(
    val accId: String,
    val name: String?,
    val avatar: String?,
    val role: String? = null,
) {
    companion object {
        /**
         * Reads `{name|nickname, avatar, role}` from a call's extra JSON; null when the JSON is
         * absent, unreadable, or names nothing.
         */
        fun fromCallExtraJson(json: String?, accId: String): CallPeerProfile? {
            val obj = json?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
            fun text(key: String) = obj.optString(key).trim().takeIf { it.isNotEmpty() }
            val name = text("name") ?: text("nickname")
            val avatar = text("avatar")
            val role = text("role")
            if (name == null && avatar == null && role == null) return null
            return CallPeerProfile(accId = accId, name = name, avatar = avatar, role = role)
        }
    }
}
