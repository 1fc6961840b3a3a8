/*
 * Binds a phone number to a WeChat bind ticket, then reports either success or an error message.
 */
package com.evvofen.lovekaifa.ui.auth

import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.data.AuthException
import com.evvofen.lovekaifa.data.AuthRepository
import com.evvofen.lovekaifa.data.LoginRole

private suspend fun bindWechatPhone(
    authRepository: AuthRepository,
    role: LoginRole,
    bindTicket: String,
    onBoundAndLoggedIn: () -> Unit,
    binding: MutableState<Boolean>,
    phone: MutableState<String>,
    code: MutableState<String>,
    error: MutableState<String?>,
) {
    // The binding flag stays set for the whole call and is cleared in finally, on success or
    // failure.
    binding.value = true
    try {
        // Phone and code are read at call time, so the latest field values are sent.
        authRepository.wechatBindPhone(role, bindTicket, phone.value, code.value)
        onBoundAndLoggedIn()
    } catch (e: Exception) {
        // An exception from onBoundAndLoggedIn is also caught and shown here. The fixed text is
        // used only when the message is null.
        error.value = (e as? AuthException)?.message ?: e.message ?: "绑定失败"
    } finally {
        binding.value = false
    }
}
