package com.evvofen.lovekaifa.ui.client

import com.evvofen.lovekaifa.data.ClientGroup
import com.evvofen.lovekaifa.data.ClientRepository
import kotlinx.coroutines.CancellationException

/**
 * An empty list yields success(null). Any other exception becomes a failure; cancellation is
 * rethrown.
 */
suspend fun loadClientGroup(repository: ClientRepository): Result<ClientGroup?> =
    runCatching { repository.groups(pageSize = 20).list.firstOrNull() }
        .onFailure { if (it is CancellationException) throw it }
