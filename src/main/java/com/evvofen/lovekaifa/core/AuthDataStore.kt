package com.evvofen.lovekaifa.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The DataStore of TokenStore alone: its clear() wipes every key in it.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "lovekaifa_auth")
