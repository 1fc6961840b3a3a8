package com.evvofen.lovekaifa.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun AuthRepository.phoneOneClickLogin(accessToken: String, role: LoginRole): AuthSession {
    val payload = JSONObject()
        .put("accessToken", accessToken)
        .toString()
    val request = Request.Builder()
        .url("$baseUrl/auth/${role.path}/phone/one-click-login")
        .post(payload.toRequestBody(jsonMedia))
        .build()
    client.newCall(request).execute().use { response ->
        val raw = response.body?.string().orEmpty()
        val envelope = runCatching {
            json.decodeFromString(ApiEnvelope.serializer(AuthSession.serializer()), raw)
        }.getOrElse {
            throw AuthException(raw.ifBlank { "一键登录失败 (${response.code})" }.take(120))
        }
        if (!response.isSuccessful || envelope.code != 0) {
            val message = envelope.message ?: "一键登录失败"
            // A 401, 502 or 503 in either the HTTP status or the envelope code gets an
            // "HTTP_<status>:" prefix built from the HTTP status. HTTP 200 with envelope code 401
            // yields "HTTP_200:message".
            throw AuthException(
                if (response.code in listOf(401, 502, 503) || envelope.code in listOf(401, 502, 503)) {
                    "HTTP_${response.code}:$message"
                } else {
                    message
                },
            )
        }
        val session = envelope.data ?: throw AuthException(envelope.message ?: "一键登录响应为空")
        // Both tokens must be present before anything is saved, so a partial session is never
        // stored.
        if (session.accessToken.isBlank() || session.refreshToken.isBlank()) {
            throw AuthException("登录成功但未返回 accessToken/refreshToken")
        }
        // Stored tokens are trimmed, but the returned session keeps the values as received.
        tokenStore.save(role, session.accessToken.trim(), session.refreshToken.trim(), session.userId, session.nimAccid, session.nimToken)
        return session
    }
}
