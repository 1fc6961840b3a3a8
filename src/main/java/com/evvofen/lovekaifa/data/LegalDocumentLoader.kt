package com.evvofen.lovekaifa.data

import okhttp3.Request

internal suspend fun AuthRepository.getLegalDocument(documentType: String): LegalDocument {
    // Trimmed and lowercased, so " Privacy " and "privacy" request the same path.
    val normalized = documentType.trim().lowercase()
    val request = Request.Builder()
        .url("$baseUrl/legal/$normalized")
        .get()
        .build()
    client.newCall(request).execute().use { response ->
        val raw = response.body?.string().orEmpty()
        // The body is parsed before the status check, so server error envelopes still supply their
        // message; unparseable bodies surface as raw text capped at 120 characters.
        val envelope = runCatching {
            json.decodeFromString(ApiEnvelope.serializer(LegalDocument.serializer()), raw)
        }.getOrElse {
            throw AuthException(raw.ifBlank { "加载失败 (${response.code})" }.take(120))
        }
        if (!response.isSuccessful || envelope.code != 0) {
            throw AuthException(envelope.message ?: "加载协议失败")
        }
        return envelope.data ?: throw AuthException(envelope.message ?: "协议内容为空")
    }
}
