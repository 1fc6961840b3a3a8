package com.evvofen.lovekaifa.ui.client

import com.evvofen.lovekaifa.data.ClientGroup
import com.evvofen.lovekaifa.data.ClientRepository

/**
 * An empty list yields success(null). Any exception, including cancellation, becomes a failure.
 */
suspend fun loadClientGroup(repository: ClientRepository): Result<ClientGroup?> =
    runCatching { repository.groups(pageSize = 20).list.firstOrNull() }
