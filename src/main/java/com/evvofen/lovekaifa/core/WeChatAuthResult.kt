/*
 * Outcome of one login attempt: an authorization code or an error message.
 */
package com.evvofen.lovekaifa.core

sealed class WeChatAuthResult {
    data class Success(val code: String) : WeChatAuthResult()
    data class Error(val message: String) : WeChatAuthResult()
}
