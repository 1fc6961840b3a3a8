/*
 * Serializable request body with a required new password and an optional old password that
 * defaults to null.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val newPassword: String,
    val oldPassword: String? = null,
)
