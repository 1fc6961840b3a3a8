/*
 * Runs client account deletion in a coroutine and reports the outcome only through caller-owned
 * Compose state holders, so the dialog and progress indicator recompose without a return value.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.data.AuthException
import com.evvofen.lovekaifa.data.AuthRepository
import com.evvofen.lovekaifa.data.LoginRole
import com.evvofen.lovekaifa.data.SessionExpiredException

// Deletes the client account; an expired session logs out, other failures are shown as an error.
internal suspend fun deleteAccountAction(authRepository: AuthRepository, context: Context, onLogout: () -> Unit, showDeleteConfirm: MutableState<Boolean>, deleteError: MutableState<String>, deletingAccount: MutableState<Boolean>) {
    // Only a successful call or a SessionExpiredException closes the confirmation and calls
    // onLogout; the other handlers leave the dialog open with deleteError set.
    try {
        authRepository.deleteAccount(LoginRole.Client)
        showDeleteConfirm.value = false
        Toast.makeText(context, "账号已注销", Toast.LENGTH_SHORT).show()
        onLogout()
    } catch (e: SessionExpiredException) {
        showDeleteConfirm.value = false
        Toast.makeText(context, e.message ?: "登录已失效", Toast.LENGTH_SHORT).show()
        onLogout()
    } catch (e: AuthException) {
        deleteError.value = e.message ?: "注销失败"
    } catch (e: Exception) {
        deleteError.value = e.message ?: "注销失败，请稍后重试"
    } finally {
        // Clears the in-progress flag on every exit path: success, logout and either error branch.
        deletingAccount.value = false
    }
}
