package com.evvofen.lovekaifa.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 发送短信验证码请求 */
@Serializable
data class SmsSendCodeRequest(
    val phone: String,
    /** 人机验证参数，可为空 */
    @SerialName("captchaVerifyParam") val captchaVerifyParam: String? = null,
    val scene: String? = "login",
)
