package com.evvofen.lovekaifa.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun AuthRepository.wechatBindPhone(
    bindTicket: String,
    phone: String,
    code: String,
    role: LoginRole,
): WeChatLoginResponse = withContext(Dispatchers.IO) {
    val body = JSONObject().apply {
        put("bindTicket", bindTicket)
        put("phone", phone)
        put("code", code)
    }.toString()
    val req = Request.Builder()
        .url("$baseUrl/auth/${role.path}/wechat/bind-phone")
        .post(body.toRequestBody(jsonMedia))
        .build()
    client.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        val parsed =
            runCatching { json.decodeFromString(ApiEnvelope.serializer(WeChatLoginResponse.serializer()), text) }
                .getOrElse {
                    // Unparseable bodies surface the raw text, cut to 120 characters, or the HTTP
                    // status when the body is blank.
                    throw AuthException(text.ifBlank { "绑定失败 (${resp.code})" }.take(120))
                }
        // A 2xx status alone is not enough; the envelope code must also be 0.
        if (!resp.isSuccessful || parsed.code != 0) {
            throw AuthException(parsed.message ?: "绑定手机失败")
        }
        val data = parsed.data ?: throw AuthException(parsed.message ?: "绑定响应为空")
        // Unlike login, the session is stored here with no needBindPhone check.
        persistWechatSession(role, data)
        data
    }
}
