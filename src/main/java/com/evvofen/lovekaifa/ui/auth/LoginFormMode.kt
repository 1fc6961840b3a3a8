/*
 * The three states the login form can show: SMS code, password, or password reset.
 */
package com.evvofen.lovekaifa.ui.auth

internal enum class LoginFormMode {
    Sms,
    Password,
    ResetPassword,
}
