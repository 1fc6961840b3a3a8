package com.evvofen.lovekaifa.core

import android.content.Context
import com.evvofen.lovekaifa.data.AuthException
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.ResultCode
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Phone one-click login through the carrier's authentication (the Aliyun number authentication
 * SDK, com.mobile.auth.gatewayauth). No registry serves that SDK: the build compiles the stand-in
 * of stubs/oneclick in its place. [getLoginToken] yields the token that
 * AuthRepository.phoneOneClickLogin trades for a session.
 */
object PhoneOneClickAuth {
    private const val TIMEOUT_MS = 5000
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Opens the carrier's authorization page and suspends until the user confirms there. A
     * failure or a cancel throws an AuthException with the SDK's message.
     */
    suspend fun getLoginToken(context: Context): String = suspendCancellableCoroutine { cont ->
        lateinit var helper: PhoneNumberAuthHelper
        val listener = object : TokenResultListener {
            override fun onTokenSuccess(ret: String) {
                val result = TokenRet.fromJson(ret)
                // The page is up; the token follows once the user confirms.
                if (result.code == ResultCode.CODE_START_AUTHPAGE_SUCCESS) return
                helper.quitLoginPage()
                val token = result.token
                if (!cont.isActive) return
                if (result.code == ResultCode.CODE_SUCCESS && !token.isNullOrBlank()) {
                    cont.resume(token)
                } else {
                    cont.resumeWithException(AuthException(result.msg ?: "一键登录失败"))
                }
            }

            override fun onTokenFailed(ret: String) {
                helper.quitLoginPage()
                if (cont.isActive) cont.resumeWithException(AuthException(TokenRet.fromJson(ret).msg ?: "一键登录失败"))
            }
        }
        helper = PhoneNumberAuthHelper.getInstance(appContext ?: context.applicationContext, listener)
        helper.getLoginToken(context, TIMEOUT_MS)
    }
}
