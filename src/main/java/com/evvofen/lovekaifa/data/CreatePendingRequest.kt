/*
 * Serializable request carrying an intent; its source defaults to "client_app" unless passed.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class CreatePendingRequest(
    val intent: String,
    val source: String = "client_app",
)
