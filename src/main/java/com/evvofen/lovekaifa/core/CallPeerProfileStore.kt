/*
 * Caches call peer profiles by trimmed account id in a concurrent map that lives as long as the
 * process. Each write is merged with the entry already stored. A text field that is blank, "null"
 * or "undefined" falls back to the earlier value, so a partial update never erases a known name,
 * avatar or role. resolve checks the cache first, then parses the call's extra JSON and caches the
 * result. If both fail, it returns a placeholder that is not stored.
 */
package com.evvofen.lovekaifa.core

import android.util.Log

import java.util.concurrent.ConcurrentHashMap

object CallPeerProfileStore {
    private const val TAG = "CallPeerProfile"
    private val byAccId = ConcurrentHashMap<String, CallPeerProfile>()

    fun put(profile: CallPeerProfile) {
        val id = profile.accId.trim()
        // Blank ids and the literal text "null" are dropped, so these never become keys.
        if (id.isBlank() || id.equals("null", ignoreCase = true)) return
        val prev = byAccId[id]
        // For example, if "Amy" is stored and the new profile's name is "  ", the merged name
        // stays "Amy". Any other fields of the new profile are taken as they are.
        val merged =
            profile.copy(
                name = cleanText(profile.name) ?: cleanText(prev?.name),
                avatar = cleanText(profile.avatar) ?: cleanText(prev?.avatar),
                role = cleanText(profile.role) ?: cleanText(prev?.role),
            )
        byAccId[id] = merged
        Log.i(TAG, "put accId=$id name=${merged.name}")
    }

    fun put(
        accId: String?,
        name: String?,
        avatar: String?,
        role: String? = null,
    ) {
        val id = accId?.trim().orEmpty()
        if (id.isBlank() || id.equals("null", ignoreCase = true)) return
        // The values are cleaned here and cleaned again in the merge, which changes nothing.
        put(CallPeerProfile(accId = id, name = cleanText(name), avatar = cleanText(avatar), role = cleanText(role)))
    }

    private fun cleanText(value: String?): String? {
        val s = value?.trim().orEmpty()
        if (s.isEmpty()) return null
        if (s.equals("null", ignoreCase = true) || s.equals("undefined", ignoreCase = true)) return null
        return s
    }

    fun get(accId: String?): CallPeerProfile? {
        val id = accId?.trim().orEmpty()
        if (id.isBlank()) return null
        return byAccId[id]
    }

    fun resolve(
        accId: String?,
        callExtraInfo: String? = null,
    ): CallPeerProfile {
        val id = accId?.trim().orEmpty()
        get(id)?.let { return it }
        CallPeerProfile.fromCallExtraJson(callExtraInfo, id)?.let { parsed ->
            put(parsed)
            return parsed
        }
        // The placeholder is not cached, so a later put can still fill this id; a blank id is
        // shown as "unknown".
        return CallPeerProfile(accId = id.ifBlank { "unknown" }, name = null, avatar = null)
    }

    fun resolveAvatarUrl(profile: CallPeerProfile): String? {
        // Only a remote reference yields a URL; for a local one callers fall back to
        // defaultAvatarRes.
        return when (val ref = MediaUrl.resolveAvatar(profile.avatar, profile.role)) {
            is AvatarRef.Remote -> ref.url
            is AvatarRef.Local -> null
        }
    }

    fun defaultAvatarRes(profile: CallPeerProfile): Int = MediaUrl.defaultAvatarRes(profile.role)
}
