package com.evvofen.lovekaifa.core

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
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
     * Loads once in the background. Drafts stays empty until then; drafts saved meanwhile are
     * kept, and the loaded ones join them.
     */
    private val load: Job = scope.launch {
        val raw = context.requirementDraftDataStore.data.map { it[key] }.first()
        val stored = decode(raw.orEmpty())
        _drafts.update { current -> (current + stored.filter { s -> current.none { it.id == s.id } }).sortedByDescending { it.updatedAt } }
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
        persist()
        return normalized
    }

    fun delete(id: String) {
        _drafts.value = _drafts.value.filterNot { it.id == id }
        persist()
    }

    /**
     * Waits for the load, so the stored drafts are never replaced by a shorter list. DataStore runs
     * edits one at a time and each one writes the newest list, so a late write can't bring back
     * an older one.
     */
    private fun persist() {
        scope.launch {
            load.join()
            context.requirementDraftDataStore.edit {
                it[key] = json.encodeToString(
                    ListSerializer(RequirementDraft.serializer()),
                    _drafts.value,
                )
            }
        }
    }

    private fun decode(raw: String): List<RequirementDraft> {
        if (raw.isBlank()) return emptyList()
        // Unparseable data yields an empty list instead of throwing.
        return runCatching {
            json.decodeFromString(
                ListSerializer(RequirementDraft.serializer()),
                raw,
            ).sortedByDescending { it.updatedAt }
        }.getOrDefault(emptyList())
    }
}
