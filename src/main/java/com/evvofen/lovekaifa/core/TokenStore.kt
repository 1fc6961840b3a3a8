/*
 * Persists per-role access and refresh tokens, a shared user id and NIM credentials (accid and
 * token) in a DataStore, with in-memory caches in front of it so repeat reads skip disk. save
 * updates memory first, then DataStore, and marks the given role as active. Getters check memory,
 * fall back to DataStore, and cache only non-blank results. Blocking variants wrap the suspend
 * getters in runBlocking when memory misses, and clear empties both layers.
 */
package com.evvofen.lovekaifa.core

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.evvofen.lovekaifa.data.LoginRole
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * 按角色分别保存 access/refresh token，并在内存中缓存会话信息。
 */
class TokenStore(private val context: Context) {
    private val activeRoleKey = stringPreferencesKey("active_role")
    private val userIdKey = stringPreferencesKey("user_id")
    /**
     * Keyed by role.path so each role keeps its own token; ConcurrentHashMap lets blocking readers
     * on other threads run while save writes.
     */
    private val memoryAccess = ConcurrentHashMap<String, String>()
    private val memoryRefresh = ConcurrentHashMap<String, String>()
    @Volatile
    private var memoryActiveRole: String? = null
    @Volatile
    private var memoryUserId: String? = null
    @Volatile
    private var memoryNimAccid: String? = null
    @Volatile
    private var memoryNimToken: String? = null
    private val nimAccidKey = stringPreferencesKey("nim_accid")
    private val nimTokenKey = stringPreferencesKey("nim_token")

    /**
     * Each key is "access_" or "refresh_" followed by role.path, so roles never overwrite each
     * other's tokens in DataStore.
     */
    private fun accessKey(role: LoginRole) = stringPreferencesKey("access_${role.path}")
    private fun refreshKey(role: LoginRole) = stringPreferencesKey("refresh_${role.path}")

    /**
     * 登录态主轴 = accessToken（role= 分端）+ 可选 user_id。
     */
    suspend fun save(
        role: LoginRole,
        access: String,
        refresh: String,
        userId: String? = null,
        nimAccid: String? = null,
        nimToken: String? = null,
    ) {
        // A blank access token throws IllegalArgumentException before memory or disk is touched,
        // so nothing is half-saved.
        require(access.isNotBlank()) { "accessToken 为空，无法保存会话" }
        memoryAccess[role.path] = access
        memoryRefresh[role.path] = refresh
        memoryActiveRole = role.path
        // A null or blank userId leaves the previously cached id in place rather than erasing it;
        // the DataStore write below follows the same rule.
        userId?.takeIf { it.isNotBlank() }?.let { memoryUserId = it }
        // Null leaves the NIM fields untouched, while a blank string resets the cached value to
        // null, matching the removal in DataStore below.
        nimAccid?.let { memoryNimAccid = it.takeIf { a -> a.isNotBlank() } }
        nimToken?.let { memoryNimToken = it.takeIf { t -> t.isNotBlank() } }
        context.dataStore.edit { prefs ->
            prefs[accessKey(role)] = access
            prefs[refreshKey(role)] = refresh
            prefs[activeRoleKey] = role.path
            userId?.takeIf { it.isNotBlank() }?.let { prefs[userIdKey] = it }
            // 空白的云信凭据视为删除
            nimAccid?.let { if (it.isBlank()) prefs.remove(nimAccidKey) else prefs[nimAccidKey] = it }
            nimToken?.let { if (it.isBlank()) prefs.remove(nimTokenKey) else prefs[nimTokenKey] = it }
        }
        // Only the token length is logged, never the token itself; nim shows the cached accid
        // after this save.
        Log.i(
            TAG,
            "token saved role=${role.path} userId=${userId ?: "?"} nim=${memoryNimAccid ?: "-"} " +
                "accessLen=${access.length}",
        )
    }

    /**
     * A memory hit returns at once; a miss blocks the calling thread until the DataStore read
     * completes.
     */
    fun getAccessBlocking(role: LoginRole = LoginRole.Client): String? {
        memoryAccess[role.path]?.let { return it }
        return runBlocking { getAccess(role) }
    }

    suspend fun getAccess(role: LoginRole): String? {
        memoryAccess[role.path]?.let { return it }
        // first() takes the current snapshot and stops collecting, so the read completes instead
        // of waiting for later changes.
        val value = context.dataStore.data.map { it[accessKey(role)] }.first()
        // Blank values are still returned but not cached, so the next call reads DataStore again.
        value?.takeIf { it.isNotBlank() }?.let { memoryAccess[role.path] = it }
        return value
    }

    suspend fun getRefresh(role: LoginRole): String? {
        memoryRefresh[role.path]?.let { return it }
        val value = context.dataStore.data.map { it[refreshKey(role)] }.first()
        value?.takeIf { it.isNotBlank() }?.let { memoryRefresh[role.path] = it }
        return value
    }

    suspend fun getUserId(): String? {
        memoryUserId?.let { return it }
        val value = context.dataStore.data.map { it[userIdKey] }.first()
        value?.takeIf { it.isNotBlank() }?.let { memoryUserId = it }
        return value
    }

    fun getUserIdBlocking(): String? {
        memoryUserId?.let { return it }
        return runBlocking { getUserId() }
    }

    suspend fun getNimAccid(): String? {
        memoryNimAccid?.let { return it }
        val value = context.dataStore.data.map { it[nimAccidKey] }.first()
        value?.takeIf { it.isNotBlank() }?.let { memoryNimAccid = it }
        return value
    }

    suspend fun getNimToken(): String? {
        memoryNimToken?.let { return it }
        val value = context.dataStore.data.map { it[nimTokenKey] }.first()
        value?.takeIf { it.isNotBlank() }?.let { memoryNimToken = it }
        return value
    }

    @Throws(InterruptedException::class)
    fun getNimCredentialsBlocking(): Pair<String?, String?> {
        val accid = memoryNimAccid
        val token = memoryNimToken
        // Returns early only when both cached values are non-blank; otherwise both are reloaded,
        // and each getter still prefers its own cache.
        if (!accid.isNullOrBlank() && !token.isNullOrBlank()) return accid to token
        return runBlocking { getNimAccid() to getNimToken() }
    }

    suspend fun getActiveRole(): LoginRole? {
        // When memory is empty the stored path is used; a missing or unknown path makes find
        // return null.
        val path = memoryActiveRole
            ?: context.dataStore.data.map { it[activeRoleKey] }.first()
        return LoginRole.entries.find { it.path == path }
    }

    suspend fun clear() {
        memoryAccess.clear()
        memoryRefresh.clear()
        memoryActiveRole = null
        memoryUserId = null
        memoryNimAccid = null
        memoryNimToken = null
        // it.clear() removes every key in this DataStore, not only the keys declared in this
        // class.
        context.dataStore.edit { it.clear() }
        Log.i(TAG, "token cleared")
    }

    companion object {
        private const val TAG = "LoveKaifaAuth"
    }
}
