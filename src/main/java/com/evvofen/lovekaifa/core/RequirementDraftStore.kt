package com.evvofen.lovekaifa.core

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Persists requirement drafts in DataStore Preferences as a single kotlinx JSON blob,
 * newest first.
 */
class RequirementDraftStore(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val key = stringPreferencesKey("drafts_json")
    /**
     * Unknown fields in stored JSON are skipped, and defaults are written so every field is
     * stored.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val _drafts = MutableStateFlow<List<RequirementDraft>>(emptyList())
    val drafts: StateFlow<List<RequirementDraft>> = _drafts.asStateFlow()

    /**
     * Loads once in the background. Drafts stays empty until then, and the loaded list replaces
     * whatever it holds.
     */
    init {
        scope.launch {
            val raw = context.requirementDraftDataStore.data.map { it[key] }.first()
            _drafts.value = decode(raw.orEmpty())
        }
    }

    fun upsert(draft: RequirementDraft): RequirementDraft {
        // Features are trimmed, blanks are dropped and case-insensitive duplicates keep the first
        // spelling, e.g. [" Login", "login", ""] becomes ["Login"].
        val normalized = draft.copy(
            projectName = draft.projectName.trim(),
            productType = draft.productType.trim().ifBlank { "iOS App" },
            summary = draft.summary.trim(),
            features = draft.features
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinctBy { it.lowercase() },
            launchStage = draft.launchStage.trim().ifBlank { "验证想法" },
            updatedAt = System.currentTimeMillis(),
        )
        val snapshot = _drafts.value.toMutableList()
        val index = snapshot.indexOfFirst { it.id == normalized.id }
        // A matching id replaces the entry, otherwise it is appended. The fresh updatedAt then
        // sorts it first.
        if (index >= 0) snapshot[index] = normalized else snapshot += normalized
        snapshot.sortByDescending { it.updatedAt }
        _drafts.value = snapshot
        // The whole list is rewritten each time.
        persist(snapshot)
        return normalized
    }

    fun delete(id: String) {
        val next = _drafts.value.filterNot { it.id == id }
        _drafts.value = next
        persist(next)
    }

    private fun persist(drafts: List<RequirementDraft>) {
        scope.launch {
            val encoded = json.encodeToString(
                kotlinx.serialization.builtins.ListSerializer(RequirementDraft.serializer()),
                drafts,
            )
            context.requirementDraftDataStore.edit { it[key] = encoded }
        }
    }

    private fun decode(raw: String): List<RequirementDraft> {
        if (raw.isBlank()) return emptyList()
        // Unparseable data yields an empty list instead of throwing.
        return runCatching {
            json.decodeFromString(
                kotlinx.serialization.builtins.ListSerializer(RequirementDraft.serializer()),
                raw,
            ).sortedByDescending { it.updatedAt }
        }.getOrDefault(emptyList())
    }
}
