/*
 * Builds the collector that handles WeChat authorization results. On success, the returned code
 * and all the shared login state go to exchangeWechatCode. On error, the pending authorization is
 * ended locally. The MutableState holders are shared with the caller, so each write here is
 * visible wherever those states are read.
 */
package com.evvofen.lovekaifa.ui.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.core.WeChatAuthResult
import com.evvofen.lovekaifa.data.AuthRepository
import com.evvofen.lovekaifa.data.LoginRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal fun LoginScreenWechatCollector(
    scope: CoroutineScope,
    wechatAwaitingApp: MutableState<Boolean>,
    wechatResumeClearJob: MutableState<Job?>,
    authRepository: AuthRepository,
    role: LoginRole,
    wechatExchanging: MutableState<Boolean>,
    wechatLoggingIn: MutableState<Boolean>,
    error: MutableState<String?>,
    onLoggedIn: (LoginRole) -> Unit,
    context: Context,
    wechatBindTicket: MutableState<String?>,
    wechatNickname: MutableState<String?>,
): FlowCollector<WeChatAuthResult> =
    FlowCollector { result ->
        when (result) {
            is WeChatAuthResult.Success ->
                exchangeWechatCode(
                    scope = scope,
                    wechatAwaitingApp = wechatAwaitingApp,
                    wechatResumeClearJob = wechatResumeClearJob,
                    authRepository = authRepository,
                    role = role,
                    wechatExchanging = wechatExchanging,
                    wechatLoggingIn = wechatLoggingIn,
                    error = error,
                    onLoggedIn = onLoggedIn,
                    context = context,
                    wechatBindTicket = wechatBindTicket,
                    wechatNickname = wechatNickname,
                    code = result.code,
                )
            is WeChatAuthResult.Error -> {
                // Cancels the pending clear job, if any, so it cannot run again after the flags
                // are reset here.
                wechatResumeClearJob.value?.cancel()
                // All three WeChat flags are reset, so no waiting or loading state survives the
                // error, whatever stage it came at.
                wechatAwaitingApp.value = false
                wechatExchanging.value = false
                wechatLoggingIn.value = false
                // The result's own message is shown as a toast, and the error state is left
                // unchanged.
                context.toastWechat(result.message)
            }
        }
    }
