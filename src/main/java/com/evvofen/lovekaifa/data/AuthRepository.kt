/*
 * Calls the backend's authentication endpoints and saves the tokens it issues in TokenStore. Each
 * call moves onto the IO dispatcher and builds a JSON request under baseUrl, with the role's path
 * in the URL. It reads the whole body as text and decodes it into an ApiEnvelope; a non-2xx status
 * or an envelope code other than 0 becomes an AuthException or a SessionExpiredException. The SMS,
 * password, one-click and WeChat bind-phone logins save the session through persistSession or
 * persistWechatSession, which reject blank tokens first. refreshSession merges concurrent
 * refreshes for the same role through a mutex-guarded map of pending results, and
 * tryRefreshSession reports their failures as false.
 */
package com.evvofen.lovekaifa.data

import android.util.Log
import com.evvofen.lovekaifa.core.AppConfig
import com.evvofen.lovekaifa.core.TokenStore
import java.util.concurrent.TimeUnit
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Holds no login state of its own: tokens live in tokenStore, and the only mutable fields are the
 * refresh-coalescing mutex and map.
 */
class AuthRepository(
    private val tokenStore: TokenStore,
    private val json: Json = Json {
        /**
         * Server fields the DTOs do not declare are skipped instead of failing the decode.
         */
        ignoreUnknownKeys = true
        isLenient = true
        /**
         * With explicitNulls off, null properties are left out when encoding and absent nullable
         * properties decode as null, so optional request fields such as reason or oldPassword are
         * omitted when null.
         */
        explicitNulls = false
    },
    private val baseUrl: String = AppConfig.rebase("https://api.app.example/api/v1").trimEnd('/'),
) {
    companion object {
        /**
         * Log tag used by the refresh path for its success and failure lines.
         */
        private const val TAG = "LoveKaifaAuth"
    }
    // One shared client with 20-second connect and read timeouts; every call blocks on execute(),
    // which is why each public method switches to Dispatchers.IO.
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // Content type attached to every JSON request body built here.
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    // Only guards the check-and-insert on inflightRefresh; the network refresh itself runs outside
    // the lock.
    private val refreshMutex = Mutex()
    // At most one pending refresh per role; the entry is removed in refreshSession's finally block
    // once that refresh settles.
    private val inflightRefresh = ConcurrentHashMap<LoginRole, CompletableDeferred<TokenPair>>()

    suspend fun sendSmsCode(
        role: LoginRole,
        phone: String,
        captchaVerifyParam: String? = null,
        scene: String = "login",
    ): SmsSendCodeResponse = withContext(Dispatchers.IO) {
        // A null or empty captcha parameter leaves the key out of the payload
        val captcha = captchaVerifyParam?.takeIf { it.isNotEmpty() }
        // Blank or whitespace-only scenes fall back to "login", and the phone is trimmed before
        // sending.
        val body = JSONObject()
            .put("captchaVerifyParam", captcha)
            .put("scene", scene.trim().ifBlank { "login" })
            .put("phone", phone.trim())
            .toString()
        val request = Request.Builder()
            .url("$baseUrl/auth/${role.path}/sms/send-code")
            .post(body.toRequestBody(jsonMedia))
            .build()
        // use closes the response even when a later step throws.
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // A body that is not a valid envelope becomes an AuthException carrying the first 120
            // characters of the raw text, or the HTTP code when the body is blank.
            val envelope = runCatching {
                json.decodeFromString(
                    ApiEnvelope.serializer(SmsSendCodeResponse.serializer()),
                    raw,
                )
            }.getOrElse {
                throw AuthException(
                    if (raw.isBlank()) "验证码发送失败 (${response.code})" else raw.take(120),
                )
            }
            // Either check alone marks failure: a 200 with code 5 fails, and so does a 500 whose
            // envelope says code 0.
            if (!response.isSuccessful || envelope.code != 0) {
                throw AuthException(
                    if (envelope.code == 1014 && captcha != null) {
                        "人机验证未通过（参数已提交）。请确认服务端场景 ID 与 App 一致：${AppConfig.captchaSceneId()}"
                    } else {
                        // The server's message wins; the fixed text is used only when the envelope
                        // has none.
                        envelope.message ?: "验证码发送失败"
                    },
                )
            }
            // A success without data returns an empty default response rather than failing.
            envelope.data ?: SmsSendCodeResponse()
        }
    }

    suspend fun phoneOneClickLogin(
        role: LoginRole,
        accessToken: String,
    ): AuthSession = withContext(Dispatchers.IO) {
        // The one-click access token is forwarded unchanged, without trimming.
        val body = JSONObject()
            .put("accessToken", accessToken)
            .toString()
        val request = Request.Builder()
            .url("$baseUrl/auth/${role.path}/phone/one-click-login")
            .post(body.toRequestBody(jsonMedia))
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val envelope = runCatching {
                json.decodeFromString(
                    ApiEnvelope.serializer(AuthSession.serializer()),
                    raw,
                )
            }.getOrElse {
                throw AuthException(
                    if (raw.isBlank()) "登录失败 (${response.code})" else raw.take(120),
                )
            }
            // For example HTTP 200 with envelope code 503 yields "HTTP_200:<message>", since the
            // prefix always takes the HTTP status.
            if (!response.isSuccessful || envelope.code != 0) {
                val message = envelope.message ?: "一键登录失败"
                // A 401, 502 or 503 in either the HTTP status or the envelope code gets an
                // "HTTP_<status>:" prefix built from the HTTP status.
                throw AuthException(
                    if (response.code in listOf(401, 502, 503) || envelope.code in listOf(401, 502, 503)) {
                        "HTTP_${response.code}:$message"
                    } else {
                        message
                    },
                )
            }
            // A success envelope without data is treated as a failure here, unlike the send-code
            // calls.
            val session = envelope.data
                ?: throw AuthException(envelope.message ?: "登录响应为空")
            // Tokens are saved before the session is returned, so a session missing either token
            // throws even though the server accepted the login.
            persistSession(role, session)
            session
        }
    }

    suspend fun smsLogin(role: LoginRole, phone: String, code: String): AuthSession =
        withContext(Dispatchers.IO) {
            // Phone and code go out exactly as given; unlike the other SMS calls nothing is
            // trimmed here.
            val body = json.encodeToString(
                SmsLoginRequest.serializer(),
                SmsLoginRequest(phone = phone, code = code),
            )
            val request = Request.Builder()
                .url("$baseUrl/auth/${role.path}/sms/login")
                .post(body.toRequestBody(jsonMedia))
                .build()
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val envelope = runCatching {
                    json.decodeFromString(
                        ApiEnvelope.serializer(AuthSession.serializer()),
                        raw,
                    )
                }.getOrElse {
                    throw AuthException(
                        if (raw.isBlank()) "登录失败 (${response.code})" else raw.take(120),
                    )
                }

                // Only the server message or one fixed fallback is used here; no status-specific
                // text.
                if (!response.isSuccessful || envelope.code != 0) {
                    throw AuthException(envelope.message ?: "短信验证码登录失败")
                }
                val session = envelope.data
                    ?: throw AuthException(envelope.message ?: "登录响应为空")
                // The saved tokens belong to the role passed in, so a client and another role keep
                // separate sessions.
                persistSession(role, session)
                session
            }
        }

    // Answers whether password login is offered; any doubt counts as enabled.
    suspend fun isPasswordLoginEnabled(role: LoginRole): Boolean = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/auth/${role.path}/password-login")
            .get()
            .build()
        // Network errors, undecodable bodies, failed statuses, non-zero codes and a missing
        // enabled flag all yield true, so only an explicit false from the server hides password
        // login.
        runCatching {
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val envelope = json.decodeFromString(
                    ApiEnvelope.serializer(PasswordLoginEnabledResponse.serializer()),
                    raw,
                )
                if (!response.isSuccessful || envelope.code != 0) true
                else envelope.data?.enabled ?: true
            }
        }.getOrDefault(true)
    }

    // The account is trimmed but the password is sent exactly as typed, since spaces may be part
    // of it.
    suspend fun passwordLogin(
        role: LoginRole,
        account: String,
        password: String,
    ): AuthSession = withContext(Dispatchers.IO) {
        val body = json.encodeToString(
            PasswordLoginRequest.serializer(),
            PasswordLoginRequest(account = account.trim(), password = password),
        )
        val request = Request.Builder()
            .url("$baseUrl/auth/${role.path}/password/login")
            .post(body.toRequestBody(jsonMedia))
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val envelope = runCatching {
                json.decodeFromString(
                    ApiEnvelope.serializer(AuthSession.serializer()),
                    raw,
                )
            }.getOrElse {
                throw AuthException(
                    if (raw.isBlank()) "登录失败 (${response.code})" else raw.take(120),
                )
            }
            if (!response.isSuccessful || envelope.code != 0) {
                // A server message always takes precedence; otherwise 401 and 403 get their own
                // texts and every other status the generic one.
                val msg = envelope.message ?: when (response.code) {
                    401 -> "手机号或密码错误"
                    403 -> "账号密码登录已关闭"
                    else -> "密码登录失败"
                }
                throw AuthException(msg)
            }
            val session = envelope.data
                ?: throw AuthException(envelope.message ?: "登录响应为空")
            persistSession(role, session)
            session
        }
    }

    // Returns nothing on success; any failure throws AuthException.
    suspend fun resetPassword(
        role: LoginRole,
        phone: String,
        code: String,
        newPassword: String,
    ) = withContext(Dispatchers.IO) {
        // Phone and code are trimmed; the new password is passed through untouched.
        val body = json.encodeToString(
            ResetPasswordRequest.serializer(),
            ResetPasswordRequest(
                phone = phone.trim(),
                code = code.trim(),
                newPassword = newPassword,
            ),
        )
        val request = Request.Builder()
            .url("$baseUrl/auth/${role.path}/reset-password")
            .post(body.toRequestBody(jsonMedia))
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // Parsed as a loose JSONObject instead of an envelope, so a non-JSON body simply
            // leaves root null.
            val root = runCatching { JSONObject(raw) }.getOrNull()
            // A missing root or code reads as -1, which forces the failure branch.
            val code = root?.optInt("code", -1) ?: -1
            if (!response.isSuccessful || code != 0) {
                // Message order: a non-blank server message, then the raw body cut to 120
                // characters, then a text with the HTTP code when the body is blank.
                throw AuthException(
                    root?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: if (raw.isBlank()) "密码重置失败 (${response.code})" else raw.take(120),
                )
            }
        }
    }

    suspend fun changePassword(
        role: LoginRole,
        newPassword: String,
        oldPassword: String? = null,
    ) = withContext(Dispatchers.IO) {
        // The stored access token for this role is required before any request; without one the
        // call fails as an expired session.
        val token = tokenStore.getAccessBlocking(role)
            ?: throw SessionExpiredException("未登录")
        val body = json.encodeToString(
            ChangePasswordRequest.serializer(),
            ChangePasswordRequest(newPassword = newPassword, oldPassword = oldPassword),
        )
        // This endpoint uses PUT with a bearer header, unlike the POST-based login calls.
        val request = Request.Builder()
            .url("$baseUrl/auth/${role.path}/password")
            .put(body.toRequestBody(jsonMedia))
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string()
            // A null body becomes an empty string, which fails to parse and so ends in the failure
            // branch.
            val root = runCatching { JSONObject(raw.orEmpty()) }.getOrNull()
            val code = root?.optInt("code", -1) ?: -1
            if (!response.isSuccessful || code != 0) {
                // Unlike resetPassword, the raw body is never surfaced; only the server message or
                // the fixed text.
                throw AuthException(
                    root?.optString("message")?.takeIf { it.isNotBlank() } ?: "修改密码失败",
                )
            }
        }
    }

    /** POST /auth/{role}/delete-account（须 Authorization） */
    suspend fun deleteAccount(
        role: LoginRole = LoginRole.Client,
        reason: String? = null,
    ): DeleteAccountResponse = withContext(Dispatchers.IO) {
        // Requires a stored access token for the role; none throws SessionExpiredException before
        // any network call.
        val token = tokenStore.getAccessBlocking(role)
            ?: throw SessionExpiredException("未登录")
        // A whitespace-only reason becomes null and, with explicitNulls off, is omitted from the
        // body.
        val trimmedReason = reason?.trim()?.takeIf { it.isNotEmpty() }
        val body = json.encodeToString(
            DeleteAccountRequest.serializer(),
            DeleteAccountRequest(
                confirm = true,
                reason = trimmedReason,
            ),
        )
        val request = Request.Builder()
            .url("$baseUrl/auth/${role.path}/delete-account")
            .post(body.toRequestBody(jsonMedia))
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // Decoding failure is tolerated here: the envelope may be null and a plain JSONObject
            // read supplies code and message instead.
            val envelope = runCatching {
                json.decodeFromString(
                    ApiEnvelope.serializer(DeleteAccountResponse.serializer()),
                    raw,
                )
            }.getOrNull()
            val root = runCatching { JSONObject(raw) }.getOrNull()
            // Code comes from the envelope first, then the raw JSON, else -1, which counts as
            // failure.
            val code = envelope?.code ?: root?.optInt("code", -1) ?: -1
            val msg = envelope?.message?.takeIf { it.isNotBlank() }
                ?: root?.optString("message")?.takeIf { it.isNotBlank() }
            if (!response.isSuccessful || code != 0) {
                // Status-specific texts apply only when neither source carried a non-blank
                // message.
                val fallback = when (response.code) {
                    401 -> "登录已失效，请重新登录"
                    403 -> "当前角色不支持自助注销"
                    409 -> "当前有未完成的业务，请处理后再注销"
                    422 -> "请确认注销操作"
                    else -> "注销失败"
                }
                // A 401 in either the HTTP status or the body code is reported as an expired
                // session rather than a generic auth error.
                if (response.code == 401 || code == 401) {
                    throw SessionExpiredException(msg ?: fallback)
                }
                throw AuthException(msg ?: fallback)
            }
            // Success without data returns an empty default response.
            envelope?.data ?: DeleteAccountResponse()
        }
    }

    // Shared by the phone, SMS and password logins; trimming means a token of spaces counts as
    // missing.
    private suspend fun persistSession(role: LoginRole, session: AuthSession) {
        val access = session.accessToken.trim()
        val refresh = session.refreshToken.trim()
        if (access.isBlank() || refresh.isBlank()) {
            throw AuthException("登录成功但未返回 accessToken/refreshToken")
        }
        // Neither token is written unless both are present, so a partial session never reaches the
        // store.
        tokenStore.save(
            role = role,
            access = access,
            refresh = refresh,
            userId = session.userId,
            nimAccid = session.nimAccid,
            nimToken = session.nimToken,
        )
    }

    // May return a response without tokens; callers must check for that and continue with the
    // bind-phone steps using the returned data.
    suspend fun wechatLogin(
        role: LoginRole,
        code: String,
    ): WeChatLoginResponse = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("code", code)
            .put("role", role.path)
            .toString()
        val request = Request.Builder()
            .url("$baseUrl/auth/wechat/login")
            .post(body.toRequestBody(jsonMedia))
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val envelope = runCatching {
                json.decodeFromString(
                    ApiEnvelope.serializer(WeChatLoginResponse.serializer()),
                    raw,
                )
            }.getOrElse {
                throw AuthException(
                    if (raw.isBlank()) "微信登录失败 (${response.code})" else raw.take(120),
                )
            }
            if (!response.isSuccessful || envelope.code != 0) {
                throw AuthException(envelope.message ?: "微信登录失败")
            }
            val data = envelope.data
                ?: throw AuthException(envelope.message ?: "登录响应为空")
            // Without tokens the account still has to bind a phone first
            if (!data.accessToken.isNullOrBlank()) {
                // persistWechatSession still throws if the access token is present but the refresh
                // token is blank.
                persistWechatSession(role, data)
            }
            data
        }
    }

    suspend fun sendWechatBindPhoneCode(
        role: LoginRole,
        bindTicket: String,
        phone: String,
        captchaVerifyParam: String? = null,
    ): SmsSendCodeResponse = withContext(Dispatchers.IO) {
        // A null or empty captcha parameter leaves the key out of the payload
        val captcha = captchaVerifyParam?.takeIf { it.isNotEmpty() }
        // Like sendSmsCode but scoped by bindTicket; no scene field is sent.
        val body = JSONObject()
            .put("captchaVerifyParam", captcha)
            .put("role", role.path)
            .put("bindTicket", bindTicket)
            .put("phone", phone.trim())
            .toString()
        val request = Request.Builder()
            .url("$baseUrl/auth/wechat/bind-phone/send-code")
            .post(body.toRequestBody(jsonMedia))
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val envelope = runCatching {
                json.decodeFromString(
                    ApiEnvelope.serializer(SmsSendCodeResponse.serializer()),
                    raw,
                )
            }.getOrElse {
                throw AuthException(
                    if (raw.isBlank()) "验证码发送失败 (${response.code})" else raw.take(120),
                )
            }
            if (!response.isSuccessful || envelope.code != 0) {
                // Code 1014 gets the captcha hint only when a captcha was sent.
                throw AuthException(
                    if (envelope.code == 1014 && captcha != null) {
                        "人机验证未通过。请确认服务端场景 ID 与 App 一致"
                    } else {
                        envelope.message ?: "验证码发送失败"
                    },
                )
            }
            // Missing data on success yields an empty default response rather than an error.
            envelope.data ?: SmsSendCodeResponse()
        }
    }

    suspend fun wechatBindPhone(
        role: LoginRole,
        bindTicket: String,
        phone: String,
        code: String,
    ): WeChatLoginResponse = withContext(Dispatchers.IO) {
        // Completes a WeChat login that came back without tokens by binding a phone with the
        // ticket and SMS code.
        val body = JSONObject()
            .put("bindTicket", bindTicket)
            .put("phone", phone.trim())
            .put("code", code.trim())
            .put("role", role.path)
            .toString()
        val request = Request.Builder()
            .url("$baseUrl/auth/wechat/bind-phone")
            .post(body.toRequestBody(jsonMedia))
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val envelope = runCatching {
                json.decodeFromString(
                    ApiEnvelope.serializer(WeChatLoginResponse.serializer()),
                    raw,
                )
            }.getOrElse {
                throw AuthException(
                    if (raw.isBlank()) "绑定手机号失败 (${response.code})" else raw.take(120),
                )
            }
            if (!response.isSuccessful || envelope.code != 0) {
                throw AuthException(envelope.message ?: "绑定手机号失败")
            }
            val data = envelope.data
                ?: throw AuthException(envelope.message ?: "登录响应为空")
            // Always saves here, so a bind response lacking either token fails even with code 0.
            persistWechatSession(role, data)
            data
        }
    }

    // Internal rather than private, so other code in the module can save a WeChat response
    // obtained elsewhere; it applies the same both-tokens rule as persistSession.
    internal suspend fun persistWechatSession(role: LoginRole, data: WeChatLoginResponse) {
        // Null tokens become empty strings, so null and blank are rejected the same way.
        val access = data.accessToken?.trim().orEmpty()
        val refresh = data.refreshToken?.trim().orEmpty()
        if (access.isBlank() || refresh.isBlank()) {
            throw AuthException("登录成功但未返回 accessToken/refreshToken")
        }
        tokenStore.save(
            role = role,
            access = access,
            refresh = refresh,
            userId = data.userId,
            nimAccid = data.nimAccid,
            nimToken = data.nimToken,
        )
    }

    suspend fun getLegalDocument(documentType: String): LegalDocument =
        withContext(Dispatchers.IO) {
            // The type is trimmed and lower-cased before joining it to the path, so " Privacy "
            // and "privacy" hit the same URL.
            val request = Request.Builder()
                .url("$baseUrl/legal-documents/${documentType.trim().lowercase()}")
                .get()
                .build()
            // Sends no Authorization header.
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val envelope = runCatching {
                    json.decodeFromString(
                        ApiEnvelope.serializer(LegalDocument.serializer()),
                        raw,
                    )
                }.getOrElse {
                    throw AuthException(
                        if (raw.isBlank()) "文档加载失败 (${response.code})" else raw.take(120),
                    )
                }
                if (!response.isSuccessful || envelope.code != 0) {
                    throw AuthException(envelope.message ?: "文档加载失败")
                }
                // A success without data throws rather than returning an empty document.
                envelope.data
                    ?: throw AuthException(envelope.message ?: "文档响应为空")
            }
        }

    // Concurrent callers for one role share a single refresh request and all receive its tokens or
    // its exception.
    suspend fun refreshSession(role: LoginRole = LoginRole.Client): TokenPair {
        // Fast path: if a refresh for this role is already running, wait for its result instead
        // of sending a second request with the same refresh token.
        inflightRefresh[role]?.let { return it.await() }
        // Created before taking the lock so it can be inserted atomically if no refresh is
        // registered yet.
        val deferred = CompletableDeferred<TokenPair>()
        val active = refreshMutex.withLock {
            // Inside the lock, a refresh registered by another caller after the fast-path check is
            // reused; otherwise this caller's deferred is stored and it becomes the owner.
            inflightRefresh[role] ?: deferred.also { inflightRefresh[role] = it }
        }
        // 若 withLock 内捕获到已有 deferred，直接等待结果
        if (active != deferred) {
            // A non-owner only waits; it never calls performRefresh.
            return active.await()
        }
        return try {
            val pair = performRefresh(role)
            // Waiting callers are released with the same pair the owner returns.
            deferred.complete(pair)
            pair
        } catch (e: Exception) {
            // Waiters see the same exception the owner rethrows.
            deferred.completeExceptionally(e)
            throw e
        } finally {
            // The two-argument remove deletes the entry only if it still maps to this deferred, so
            // it never removes a newer refresh registered for the role.
            inflightRefresh.remove(role, deferred)
        }
    }

    // Does the single network refresh; only refreshSession calls it.
    private suspend fun performRefresh(role: LoginRole): TokenPair = withContext(Dispatchers.IO) {
        // A missing or blank stored refresh token fails before any request.
        val refreshToken = tokenStore.getRefresh(role)?.trim().orEmpty()
        if (refreshToken.isBlank()) {
            throw SessionExpiredException("登录已过期，请重新登录")
        }
        val body = JSONObject()
            .put("refreshToken", refreshToken)
            .toString()
        val request = Request.Builder()
            .url("$baseUrl/auth/${role.path}/refresh-token")
            .post(body.toRequestBody(jsonMedia))
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val envelope = runCatching {
                json.decodeFromString(
                    ApiEnvelope.serializer(TokenPair.serializer()),
                    raw,
                )
            }.getOrElse {
                // Every failure on this path is a SessionExpiredException, including a body that
                // does not decode.
                throw SessionExpiredException(
                    if (raw.isBlank()) "登录已过期 (${response.code})" else raw.take(120),
                )
            }
            if (!response.isSuccessful || envelope.code != 0) {
                throw SessionExpiredException(
                    envelope.message ?: "登录已过期，请重新登录",
                )
            }
            val tokens = envelope.data
                ?: throw SessionExpiredException(
                    envelope.message ?: "刷新 Token 响应为空",
                )
            // A pair with either token blank is rejected before saving, so the stored session is
            // never half-replaced.
            if (tokens.accessToken.isBlank() || tokens.refreshToken.isBlank()) {
                throw SessionExpiredException("刷新 Token 未返回有效凭证")
            }
            // Only access, refresh and user ID are written back; the other session fields passed
            // at login are not supplied here.
            val userId = tokenStore.getUserId()
            tokenStore.save(
                role = role,
                access = tokens.accessToken.trim(),
                refresh = tokens.refreshToken.trim(),
                userId = userId,
            )
            // Logs the role path and expiry, never the tokens.
            Log.i(TAG, "token refreshed role=${role.path} expiresIn=${tokens.expiresIn}")
            tokens
        }
    }

    // Any failure other than cancellation is logged and reported as false rather than thrown.
    suspend fun tryRefreshSession(role: LoginRole = LoginRole.Client): Boolean =
        try {
            refreshSession(role)
            true
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still stops.
            throw e
        } catch (e: Throwable) {
            // Every other failure, including expired sessions and network errors, is logged by
            // message only.
            Log.w(TAG, "refresh failed: ${e.message}")
            false
        }
}
