package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * 注销账号响应
 */
@Serializable
data class DeleteAccountResponse(
    val userId: String? = null,
    val deletedAt: String? = null
)
