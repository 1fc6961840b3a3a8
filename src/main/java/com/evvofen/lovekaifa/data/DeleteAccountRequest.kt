package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * 注销账号请求
 */
@Serializable
data class DeleteAccountRequest(
    val confirm: Boolean = true,
    val reason: String? = null
)
