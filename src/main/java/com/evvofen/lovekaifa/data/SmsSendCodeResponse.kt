package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/** 发送短信验证码响应 */
@Serializable
data class SmsSendCodeResponse(
    /** 重新请求间隔秒数 */
    val retryAfterSeconds: Int? = null,
    /** 验证码有效秒数 */
    val expiresInSeconds: Int? = null,
    /** 调试用验证码 */
    val debugCode: String? = null,
)
