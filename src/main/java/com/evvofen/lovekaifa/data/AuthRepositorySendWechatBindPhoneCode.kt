package com.evvofen.lovekaifa.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun AuthRepository.sendWechatBindPhoneCode(
    captchaVerifyParam: String?,
    role: LoginRole,
    bindTicket: String,
    phone: String,
): SmsSendCodeResponse = withContext(Dispatchers.IO) {
    val captchaEmpty = captchaVerifyParam.isNullOrEmpty()
    // An empty captcha is treated like null, so the key is left out of the payload rather than
    // sent blank.
    val captchaBody = captchaVerifyParam?.takeIf { it.isNotEmpty() }
    val payload = JSONObject().apply {
        put("bindTicket", bindTicket)
        put("phone", phone)
        if (captchaBody != null) put("captchaVerifyParam", captchaBody)
    }
    val req = Request.Builder()
        .url("$baseUrl/auth/${role.path}/wechat/bind-phone/send-code")
        .post(payload.toString().toRequestBody(jsonMedia))
        .build()
    client.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        val parsed =
            runCatching { json.decodeFromString(ApiEnvelope.serializer(SmsSendCodeResponse.serializer()), text) }
                .getOrElse {
                    throw AuthException(text.ifBlank { "发送失败 (${resp.code})" }.take(120))
                }
        if (!resp.isSuccessful || parsed.code != 0) {
            val msg = when {
                // Code 1014 gets the captcha hint only when a captcha was sent; otherwise the
                // server message is shown.
                parsed.code == 1014 && !captchaEmpty ->
                    "人机验证未通过。请确认服务端场景 ID 与 App 一致"
                else -> parsed.message ?: "发送验证码失败"
            }
            throw AuthException(msg)
        }
        // A success envelope without data yields a default response instead of failing.
        parsed.data ?: SmsSendCodeResponse()
    }
}
