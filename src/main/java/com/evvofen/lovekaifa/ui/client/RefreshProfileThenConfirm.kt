/*
 * Reloads the client profile and, if a spec confirmation was deferred until real-name
 * verification, runs doConfirmCsSpec once.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.data.ClientProfile
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.PendingSession
import kotlinx.coroutines.CoroutineScope

suspend fun refreshProfileThenConfirm(
    scope: CoroutineScope,
    clientRepository: ClientRepository,
    profileState: MutableState<ClientProfile?>,
    pendingConfirmAfterRealNameState: MutableState<Boolean>,
    confirmingSpecState: MutableState<Boolean>,
    pendingId: String,
    onOpenPayment: (String) -> Unit,
    errorState: MutableState<String?>,
    detailState: MutableState<PendingSession?>,
) {
    // A thrown error or a null result leaves the previous profile in place.
    runCatching { clientRepository.profile() }.getOrNull()?.let { updated ->
        profileState.value = updated
    }
    if (pendingConfirmAfterRealNameState.value) {
        // Cleared before confirming so that a later call does not confirm again.
        pendingConfirmAfterRealNameState.value = false
        doConfirmCsSpec(scope, confirmingSpecState, clientRepository, pendingId, onOpenPayment, errorState, detailState)
    }
}
