package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * A missing flag is read as enabled by the caller.
 */
@Serializable
data class PasswordLoginEnabledResponse(
    val enabled: Boolean? = null,
)
