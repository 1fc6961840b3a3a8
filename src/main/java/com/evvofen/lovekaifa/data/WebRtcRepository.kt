/*
 * Wraps the backend's WebRTC endpoints for one-to-one calls, group calls and 1:1 signaling. Most
 * methods go through ApiHttp with the Client role. Single-call methods decode an ApiEnvelope and
 * turn a nonzero code into AuthException, first passing unauthorized-looking errors to
 * apiHttp.failUnauthorized; the group actions use apiHttp.postData instead. signal skips ApiHttp
 * and posts straight to baseUrl with its own OkHttp client and a bearer token read from
 * TokenStore. The companion helper flattens an ICE server's urls field, which may be a single
 * string or an array, into a list.
 */
package com.evvofen.lovekaifa.data

import android.util.Log
import com.evvofen.lovekaifa.core.AppConfig
import com.evvofen.lovekaifa.core.SessionManager
import com.evvofen.lovekaifa.core.TokenStore
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** WebRTC 音视频信令。 */
class WebRtcRepository(
    private val apiHttp: ApiHttp,
    private val tokenStore: TokenStore,
    private val json: Json = apiHttp.json,
    private val baseUrl: String = AppConfig.rebase("https://backend.example/api/v1").trimEnd('/'),
) {
    /**
     * Separate client used only by signal, with a 15 s connect and 20 s read timeout; its requests
     * carry only the headers signal sets itself.
     */
    private val bareClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Fetches the call configuration and unwraps it from the envelope; code 0 is the only success
     * value.
     */
    suspend fun getConfig(): WebRtcConfig {
        val raw = apiHttp.getRaw("webrtc/config", LoginRole.Client)
        val envelope = apiHttp.json.decodeFromString(
            ApiEnvelope.serializer(WebRtcConfig.serializer()),
            raw,
        )
        // For a nonzero code the message falls back to text containing the code, so code 5 with no
        // message yields "业务错误 5". failUnauthorized runs before the AuthException, so session
        // handling sees the error even if the caller catches the exception.
        if (envelope.code != 0) {
            val msg = envelope.message ?: "业务错误 ${envelope.code}"
            if (SessionManager.looksLikeUnauthorized(code = envelope.code, message = msg)) {
                apiHttp.failUnauthorized(msg)
            }
            throw AuthException(msg, envelope.code)
        }
        // Code 0 with null data is still an error, because the return type is non-null.
        return envelope.data ?: throw AuthException(envelope.message ?: "响应为空", envelope.code)
    }

    /**
     * Encodes the request with the injected json but decodes with apiHttp.json; the envelope
     * checks match getConfig.
     */
    suspend fun createCall(body: CreateWebRtcCallRequest): WebRtcCall {
        val raw = apiHttp.postRaw(
            "webrtc/calls",
            json.encodeToString(CreateWebRtcCallRequest.serializer(), body),
            LoginRole.Client,
        )
        val envelope = apiHttp.json.decodeFromString(
            ApiEnvelope.serializer(WebRtcCall.serializer()),
            raw,
        )
        if (envelope.code != 0) {
            val msg = envelope.message ?: "业务错误 ${envelope.code}"
            if (SessionManager.looksLikeUnauthorized(code = envelope.code, message = msg)) {
                apiHttp.failUnauthorized(msg)
            }
            throw AuthException(msg, envelope.code)
        }
        return envelope.data ?: throw AuthException(envelope.message ?: "响应为空", envelope.code)
    }

    suspend fun accept(callId: String): WebRtcCall {
        // The id is trimmed before it goes into the path, so " c1 " targets
        // webrtc/calls/c1/accept; the empty JSON object is the whole request body.
        val raw = apiHttp.postRaw("webrtc/calls/${callId.trim()}/accept", "{}", LoginRole.Client)
        val envelope = apiHttp.json.decodeFromString(
            ApiEnvelope.serializer(WebRtcCall.serializer()),
            raw,
        )
        if (envelope.code != 0) {
            val msg = envelope.message ?: "业务错误 ${envelope.code}"
            if (SessionManager.looksLikeUnauthorized(code = envelope.code, message = msg)) {
                apiHttp.failUnauthorized(msg)
            }
            throw AuthException(msg, envelope.code)
        }
        return envelope.data ?: throw AuthException(envelope.message ?: "响应为空", envelope.code)
    }

    /**
     * reject, cancel, hangup, connected and fail discard the response text without decoding it, so
     * a nonzero envelope code reaches the caller only if postRaw itself throws on it.
     */
    suspend fun reject(callId: String) {
        apiHttp.postRaw("webrtc/calls/${callId.trim()}/reject", "{}")
    }

    suspend fun cancel(callId: String) {
        apiHttp.postRaw("webrtc/calls/${callId.trim()}/cancel", "{}")
    }

    suspend fun hangup(callId: String) {
        apiHttp.postRaw("webrtc/calls/${callId.trim()}/hangup", "{}")
    }

    suspend fun connected(callId: String) {
        apiHttp.postRaw("webrtc/calls/${callId.trim()}/connected", "{}")
    }

    suspend fun fail(callId: String, reason: String) {
        // The failure reason is the only field sent, serialized through WebRtcFailRequest.
        val body = json.encodeToString(WebRtcFailRequest.serializer(), WebRtcFailRequest(reason))
        apiHttp.postRaw("webrtc/calls/${callId.trim()}/fail", body)
    }

    suspend fun getCall(callId: String): WebRtcCall {
        val raw = apiHttp.getRaw("webrtc/calls/${callId.trim()}", LoginRole.Client)
        val envelope = apiHttp.json.decodeFromString(
            ApiEnvelope.serializer(WebRtcCall.serializer()),
            raw,
        )
        if (envelope.code != 0) {
            val msg = envelope.message ?: "业务错误 ${envelope.code}"
            if (SessionManager.looksLikeUnauthorized(code = envelope.code, message = msg)) {
                apiHttp.failUnauthorized(msg)
            }
            throw AuthException(msg, envelope.code)
        }
        return envelope.data ?: throw AuthException(envelope.message ?: "响应为空", envelope.code)
    }

    /** 当前活跃 1:1 通话（无进行中或请求失败时为 null）。 */
    suspend fun activeCall(): WebRtcCall? = runCatching {
        val raw = apiHttp.getRaw("webrtc/calls/active", LoginRole.Client)
        val envelope = apiHttp.json.decodeFromString(
            ApiEnvelope.serializer(WebRtcCall.serializer().nullable),
            raw,
        )
        if (envelope.code != 0) {
            val msg = envelope.message ?: "业务错误 ${envelope.code}"
            if (SessionManager.looksLikeUnauthorized(code = envelope.code, message = msg)) {
                apiHttp.failUnauthorized(msg)
            }
            throw AuthException(msg, envelope.code)
        }
        envelope.data
    }.getOrNull()

    /** 群语音：当前活跃群通话，先查主接口再查备用接口，均无或失败则 null。 */
    suspend fun getActiveGroupCall(groupId: String): WebRtcGroupCall? {
        val gid = groupId.trim()
        // A blank or whitespace-only group id returns null without any request.
        if (gid.isBlank()) return null
        val primary = runCatching {
            val raw = apiHttp.getRaw("webrtc/groups/$gid/call", LoginRole.Client)
            val envelope = apiHttp.json.decodeFromString(
                ApiEnvelope.serializer(WebRtcGroupCall.serializer().nullable),
                raw,
            )
            if (envelope.code != 0) {
                val msg = envelope.message ?: "业务错误 ${envelope.code}"
                if (SessionManager.looksLikeUnauthorized(code = envelope.code, message = msg)) {
                    apiHttp.failUnauthorized(msg)
                }
                throw AuthException(msg, envelope.code)
            }
            envelope.data
        }
        // A primary failure is only logged; it never stops the fallback lookup.
        primary.exceptionOrNull()?.let { Log.w("WebRtcRepo", "getActiveGroupCall primary fail: ${it.message}") }
        val fromPrimary = primary.getOrNull()
        // Any null from the primary, whether the group has no call or the request failed, falls
        // through to the second endpoint.
        if (fromPrimary != null) return fromPrimary

        val fallback = runCatching {
            // Here the group id is URL-encoded as a query parameter, while the primary endpoint
            // puts the trimmed id into the path as-is.
            val path = "webrtc/group-calls/active?groupId=${URLEncoder.encode(gid, "UTF-8")}"
            val raw = apiHttp.getRaw(path, LoginRole.Client)
            val envelope = apiHttp.json.decodeFromString(
                ApiEnvelope.serializer(WebRtcGroupCall.serializer().nullable),
                raw,
            )
            if (envelope.code != 0) {
                val msg = envelope.message ?: "业务错误 ${envelope.code}"
                if (SessionManager.looksLikeUnauthorized(code = envelope.code, message = msg)) {
                    apiHttp.failUnauthorized(msg)
                }
                throw AuthException(msg, envelope.code)
            }
            envelope.data
        }
        fallback.exceptionOrNull()?.let { Log.w("WebRtcRepo", "getActiveGroupCall fallback fail: ${it.message}") }
        // Fallback errors are logged and turned into null, so this method does not throw for
        // request or envelope errors.
        return fallback.getOrNull()
    }

    /** 群通话：发起（群内已有进行中的通话时，服务端返回那一通）。 */
    suspend fun startGroupCall(body: CreateGroupCallRequest): WebRtcGroupCall =
        apiHttp.postData("webrtc/group-calls", json.encodeToString(CreateGroupCallRequest.serializer(), body), LoginRole.Client)

    suspend fun joinGroupCall(callId: String): WebRtcGroupCall = groupCallStep(callId, "join")

    suspend fun leaveGroupCall(callId: String): WebRtcGroupCall = groupCallStep(callId, "leave")

    suspend fun rejectGroupCall(callId: String): WebRtcGroupCall = groupCallStep(callId, "reject")

    /** Only the host may end the call for everyone. */
    suspend fun endGroupCall(callId: String): WebRtcGroupCall = groupCallStep(callId, "end")

    /**
     * Shared by join, leave, reject and end: callId " g1 " with action "join" posts "{}" to
     * webrtc/group-calls/g1/join.
     */
    private suspend fun groupCallStep(callId: String, action: String): WebRtcGroupCall =
        apiHttp.postData("webrtc/group-calls/${callId.trim()}/$action", "{}", LoginRole.Client)

    /** 1:1 WebRTC 信令。 */
    suspend fun signal(
        callId: String,
        action: String,
        sdp: WebRtcSdpPayload? = null,
        candidate: WebRtcIceCandidatePayload? = null,
    ) = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO because both the token read and execute() block. A missing access
        // token throws SessionExpiredException before any request is built.
        val access = tokenStore.getAccessBlocking(LoginRole.Client)
            ?: throw SessionExpiredException("未登录")
        // Built with org.json rather than kotlinx: "action" is always present, and "sdp" and
        // "candidate" are added only when given. With sdpMid and sdpMLineIndex both null, the
        // candidate object holds only its "candidate" string.
        val body = JSONObject().apply {
            put("action", action)
            if (sdp != null) {
                put(
                    "sdp",
                    JSONObject().apply {
                        put("type", sdp.type)
                        put("sdp", sdp.sdp)
                    },
                )
            }
            if (candidate != null) {
                put(
                    "candidate",
                    JSONObject().apply {
                        put("candidate", candidate.candidate)
                        candidate.sdpMid?.let { put("sdpMid", it) }
                        candidate.sdpMLineIndex?.let { put("sdpMLineIndex", it) }
                    },
                )
            }
        }
        // baseUrl had its trailing slash trimmed in the constructor, so joining it with "/webrtc"
        // yields a single slash.
        val request = Request.Builder()
            .url("$baseUrl/webrtc/calls/${callId.trim()}/signal")
            .post(body.toString().toRequestBody(jsonMedia))
            .header("Authorization", "Bearer $access")
            .build()
        // use closes the response; the body is read in full before the status is checked so that
        // it can be logged and parsed on failure.
        bareClient.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                Log.w("WebRtcRepo", "signal fail http=${resp.code} $text")
                // Takes "message" from a JSON error body; text that isn't JSON, or a blank
                // message, falls back to the fixed text. A successful HTTP status returns without
                // inspecting the body.
                val msg = runCatching { JSONObject(text).optString("message") }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: "信令发送失败"
                throw AuthException(msg)
            }
        }
    }

    companion object {
        /**
         * Null urls gives an empty list. A string gives a list of one, or empty if it is blank. An
         * array keeps its non-blank primitive entries, so ["a", "", {"x":1}] becomes ["a"]. Any
         * other element gives an empty list.
         */
        fun iceServerUrls(server: WebRtcIceServer): List<String> {
            val el = server.urls ?: return emptyList()
            return when (el) {
                is JsonPrimitive -> listOfNotNull(el.content.takeIf { it.isNotBlank() })
                is JsonArray -> el.mapNotNull { (it as? JsonPrimitive)?.content?.takeIf { s -> s.isNotBlank() } }
                else -> emptyList()
            }
        }
    }
}
