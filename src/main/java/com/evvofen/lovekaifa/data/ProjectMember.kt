/*
 * Serializable record of one project member, with every field optional.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when any key is absent.
 */
@Serializable
data class ProjectMember(
    val userId: String? = null,
    val name: String? = null,
    val role: String? = null,
    val avatar: String? = null,
    val nimAccid: String? = null
)
