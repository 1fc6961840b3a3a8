package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.data.ClientGroup
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.PendingSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.loadDashboard(
    repository: ClientRepository,
    latestPending: MutableState<PendingSession?>,
    latestGroup: MutableState<ClientGroup?>,
): Result<ClientGroup> {
    // Both loads start before either is awaited, so they run concurrently. A failed pending load
    // leaves the previous value in place.
    val pendingDeferred = async { loadPendingSession(repository) }
    val groupDeferred = async { loadClientGroup(repository) }
    pendingDeferred.await().onSuccess { latestPending.value = it }
    return groupDeferred.await().also { result ->
        result.onSuccess { latestGroup.value = it }
    }
}
