/*
 * Wraps one call of confirmCsSpec as a no-argument function object, so a row can pass it wherever
 * a plain () -> Unit click handler is expected. Each invoke forwards the same state holders,
 * repository, pendingId and onOpenPayment given at construction, and confirmCsSpec does the work.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.data.ClientProfile
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.PendingSession
import kotlinx.coroutines.CoroutineScope

/**
 * Does the same forwarding to confirmCsSpec as ConfirmCsSpecAction. Every call reuses the
 * pendingId and onOpenPayment captured at construction.
 */
internal class CsRowConfirmCsSpecAction(
    private val scope: CoroutineScope,
    private val confirmingSpec: MutableState<Boolean>,
    private val detail: MutableState<PendingSession?>,
    private val error: MutableState<String?>,
    private val clientRepository: ClientRepository,
    private val profile: MutableState<ClientProfile?>,
    private val pendingConfirmAfterRealName: MutableState<Boolean>,
    private val realNameOpen: MutableState<Boolean>,
    private val pendingId: String,
    private val onOpenPayment: (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        // The argument order must match confirmCsSpec's parameters; three of them are
        // MutableState<Boolean>, so a swap would still compile.
        confirmCsSpec(scope, confirmingSpec, detail, error, clientRepository, profile, pendingConfirmAfterRealName, realNameOpen, pendingId, onOpenPayment)
    }
}
