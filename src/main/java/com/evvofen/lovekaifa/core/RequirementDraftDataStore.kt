/*
 * Provides a Preferences DataStore on any Context, backed by one fixed-name file that holds
 * requirement drafts.
 */
package com.evvofen.lovekaifa.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one instance per process, so every Context shares the same store.
 */
internal val Context.requirementDraftDataStore: DataStore<Preferences> by preferencesDataStore(name = "lovekaifa_requirement_drafts")
