/*
 * Returns the first pending session from a twenty-item page, or null when that page is empty,
 * wrapped in a Result.
 */
package com.evvofen.lovekaifa.ui.client

import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.PendingSession

suspend fun loadPendingSession(repository: ClientRepository): Result<PendingSession?> {
    return runCatching {
        repository.listPending(pageSize = 20).list.firstOrNull()
    }
}
