package com.evvofen.lovekaifa.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun AuthRepository.wechatLogin(code: String, role: LoginRole): WeChatLoginResponse =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("code", code).toString()
        val req = Request.Builder()
            .url("$baseUrl/auth/${role.path}/wechat/login")
            .post(body.toRequestBody(jsonMedia))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val parsed =
                runCatching { json.decodeFromString(ApiEnvelope.serializer(WeChatLoginResponse.serializer()), text) }
                    .getOrElse {
                        throw AuthException(text.ifBlank { "微信登录失败 (${resp.code})" }.take(120))
                    }
            // Both the HTTP status and the envelope code must indicate success; either failing
            // throws with the server message when present.
            if (!resp.isSuccessful || parsed.code != 0) {
                throw AuthException(parsed.message ?: "微信登录失败")
            }
            // A success envelope with no data is still an error, unlike the send-code call, which
            // defaults it.
            val data = parsed.data ?: throw AuthException(parsed.message ?: "微信登录响应为空")
            // A session is only stored once no phone binding is pending
            if (!data.needBindPhone) {
                persistWechatSession(role, data)
            }
            data
        }
    }
