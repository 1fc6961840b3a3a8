/*
 * AuthException subtype for an expired login, carrying a default user-facing message.
 */
package com.evvofen.lovekaifa.data

class SessionExpiredException(message: String = "登录状态已失效，请重新登录") : AuthException(message)
