/*
 * Wraps the repository's androidHomeIsNormal check so callers get a plain Boolean and never an
 * exception.
 */
package com.evvofen.lovekaifa.ui.client

import com.evvofen.lovekaifa.data.ClientRepository

/**
 * 检测失败时视为正常，返回 true
 */
suspend fun loadAndroidHomeNormal(repository: ClientRepository): Boolean {
    return runCatching {
        repository.androidHomeIsNormal()
    }.getOrElse { _ ->
        true
    }
}
