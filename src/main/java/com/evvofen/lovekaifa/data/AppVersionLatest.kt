/*
 * Holds the latest app version record decoded with kotlinx.serialization and derives two flags
 * from it: an update is forced if either force field is true, and a prompt is shown only when
 * hasUpdate is true.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields missing from the input decode to null, 0 or false; a
 * missing or null hasUpdate leaves shouldPrompt false.
 */
@Serializable
data class AppVersionLatest(
    val tag: String? = null,
    val versionCode: Int = 0,
    val versionName: String? = null,
    val packageUrl: String? = null,
    val changelog: String? = null,
    val forceUpdate: Boolean = false,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val hasUpdate: Boolean? = null,
    val needForceUpdate: Boolean? = null,
) {
    /** 是否强制更新（needForceUpdate 为 true 或 forceUpdate 为 true 时强制） */
    val isForce: Boolean
        get() = needForceUpdate == true || forceUpdate

    /** 是否应提示更新（仅当 hasUpdate 为 true 时提示） */
    val shouldPrompt: Boolean
        get() = hasUpdate == true
}
