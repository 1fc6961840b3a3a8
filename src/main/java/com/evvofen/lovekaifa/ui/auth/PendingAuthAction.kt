/*
 * Login actions that can be pending: the three form modes, plus WeChat.
 */
package com.evvofen.lovekaifa.ui.auth

internal enum class PendingAuthAction {
    Sms,
    Password,
    ResetPassword,
    Wechat,
}
