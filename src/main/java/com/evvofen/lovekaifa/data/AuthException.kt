package com.evvofen.lovekaifa.data

/**
 * Auth 相关异常，附带错误码（默认 0）。
 */
open class AuthException(message: String, val code: Int = 0) : Exception(message)
