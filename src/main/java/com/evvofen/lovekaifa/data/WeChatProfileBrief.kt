/*
 * Serializable pair of optional nickname and avatar strings, each defaulting to null.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class WeChatProfileBrief(
    val nickname: String? = null,
    val avatar: String? = null,
)
