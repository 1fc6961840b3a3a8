package com.evvofen.lovekaifa.data

import android.util.Log
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun AuthRepository.sendSmsCode(
    captchaVerifyParam: String?,
    scene: String,
    phone: String,
    role: LoginRole,
): SmsSendCodeResponse {
    // An empty string counts as no captcha, so the key is left out of the body.
    val captcha = captchaVerifyParam?.takeIf { it.isNotEmpty() }
    // A blank scene falls back to "login".
    val sceneResolved = scene.trim().ifBlank { "login" }
    // Only the first three phone digits and at most 32 captcha characters reach the log.
    Log.i(
        "LoveKaifaAuth",
        "sendSmsCode phone=${phone.take(3)}**** scene=$sceneResolved captchaLen=${captcha?.length ?: 0} " +
            "captchaHead=${captcha?.take(32) ?: "null"} clientScene=YOUR_CAPTCHA_SCENE_ID",
    )
    val payload = JSONObject().apply {
        put("phone", phone)
        put("scene", sceneResolved)
        if (captcha != null) {
            put("captchaVerifyParam", captcha)
        }
    }.toString()
    Log.i(
        "LoveKaifaAuth",
        "sendSmsCode bodyHasCaptcha=${payload.contains("\"captchaVerifyParam\"")} bodyLen=${payload.length}",
    )
    val request = Request.Builder()
        .url("$baseUrl/auth/${role.path}/sms/send-code")
        .post(payload.toRequestBody(jsonMedia))
        .build()
    client.newCall(request).execute().use { response ->
        val raw = response.body?.string().orEmpty()
        val envelope = runCatching {
            json.decodeFromString(ApiEnvelope.serializer(SmsSendCodeResponse.serializer()), raw)
        }.getOrElse {
            throw AuthException(raw.ifBlank { "发送失败 (${response.code})" }.take(120))
        }
        if (!response.isSuccessful || envelope.code != 0) {
            Log.w(
                "LoveKaifaAuth",
                "sendSmsCode failed http=${response.code} code=${envelope.code} msg=${envelope.message} " +
                    "hint=若 captchaLen>0 仍 1014，请核对服务端 ALIYUN_CAPTCHA_SCENE_ID 是否等于客户端 YOUR_CAPTCHA_SCENE_ID",
            )
            val message = when {
                // The scene-ID hint applies only to code 1014 when a captcha was sent. Without
                // one, the server message is shown.
                envelope.code == 1014 && (captcha?.length ?: 0) > 0 ->
                    "人机验证未通过（参数已提交）。请确认服务端场景 ID 与 App 一致：YOUR_CAPTCHA_SCENE_ID"
                else -> envelope.message ?: "发送验证码失败"
            }
            throw AuthException(message)
        }
        // A success without data returns an empty default response rather than failing. Login
        // treats missing data as an error.
        return envelope.data ?: SmsSendCodeResponse()
    }
}
