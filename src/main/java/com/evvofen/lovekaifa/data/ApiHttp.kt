/*
 * Sends JSON and multipart requests to an API with a bearer token chosen by login role, and
 * unwraps the API's envelope of code, message and data. Every raw call goes through request, which
 * reads the access token, builds the URL and runs the call on the IO dispatcher. On an HTTP or
 * business-level unauthorized reply it asks the optional refresher and retries once with refresh
 * turned off. The typed helpers decode ApiEnvelope and treat any nonzero code as an error, and
 * unauthorized-looking errors go to failUnauthorized, which notifies the session manager before
 * throwing.
 */
package com.evvofen.lovekaifa.data

import android.util.Log
import com.evvofen.lovekaifa.core.AppConfig
import com.evvofen.lovekaifa.core.SessionManager
import com.evvofen.lovekaifa.core.TokenStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

class ApiHttp(
  private val tokenStore: TokenStore,
  private val sessionManager: SessionManager? = null,
  /** 401 时调用：只需刷新 TokenStore，刷新成功后 [request] 会自行重试一次 */
  private val tokenRefresher: (suspend (LoginRole) -> Boolean)? = null,
  val json: Json = Json {
    /**
     * ignoreUnknownKeys lets extra server fields pass, and coerceInputValues maps a null for a
     * non-null property that has a default to that default.
     */
    ignoreUnknownKeys = true
    isLenient = true
    explicitNulls = false
    coerceInputValues = true
  },
  private val baseUrl: String = AppConfig.rebase("https://service.example/api/v1").trimEnd('/'),
) {
  // Each retry in request is a new call, so the 60-second call timeout applies to each attempt
  // separately.
  val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(45, TimeUnit.SECONDS)
    .writeTimeout(45, TimeUnit.SECONDS)
    // 整通 call 上限：避免单次请求无限挂起
    .callTimeout(60, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .build()

  val jsonMedia: MediaType = "application/json; charset=utf-8".toMediaType()

  // Returns the body text as is, so a business-level unauthorized envelope can still come back
  // here if refreshing fails.
  suspend fun getRaw(path: String, role: LoginRole = LoginRole.Client): String {
    return request("GET", path, null, role, allowRefresh = true)
  }

  suspend fun postRaw(path: String, jsonBody: String? = null, role: LoginRole = LoginRole.Client): String {
    // A null body becomes an empty body with no content type, so the POST still has a body.
    val body = jsonBody?.toRequestBody(jsonMedia) ?: ByteArray(0).toRequestBody()
    return request("POST", path, body, role, allowRefresh = true)
  }

  suspend fun postMultipart(
    path: String,
    fileField: String = "file",
    fileName: String,
    bytes: ByteArray,
    mime: String,
    role: LoginRole = LoginRole.Client,
    // 上传进度（0..1），仅对 multipart 生效
    onProgress: ((Float) -> Unit)? = null,
  ): String {
    // toMediaType throws on a malformed string, so an unparseable mime falls back to a generic
    // binary type.
    val mediaType = try { mime.toMediaType() } catch (_: Throwable) { "application/octet-stream".toMediaType() }
    val fileBody: RequestBody = if (onProgress != null) {
      ProgressRequestBody(bytes, mediaType, onProgress)
    } else {
      bytes.toRequestBody(mediaType)
    }
    val multipart = MultipartBody.Builder()
      .setType(MultipartBody.FORM)
      .addFormDataPart(fileField, fileName, fileBody)
      .build()
    // A retry in request sends this same body again; ProgressRequestBody writes from the byte
    // array, so it can be written twice and its progress restarts at 0.
    return request("POST", path, multipart, role)
  }

  // Code 0 means success; a nonzero code that looks unauthorized throws SessionExpiredException
  // through failUnauthorized, and any other nonzero code throws AuthException with the message or
  // the code as text.
  suspend inline fun <reified T> getData(path: String, role: LoginRole = LoginRole.Client): T {
    val raw = getRaw(path, role)
    val env = json.decodeFromString<ApiEnvelope<T>>(raw)
    if (env.code != 0) {
      val msg = env.message ?: "${env.code}"
      if (SessionManager.looksLikeUnauthorized(null, env.code, msg)) failUnauthorized(msg)
      throw AuthException(msg, env.code)
    }
    // Success with no data is still an error: {"code":0,"data":null} with no message throws
    // AuthException("", 0).
    return env.data ?: throw AuthException(env.message ?: "", env.code)
  }

  suspend inline fun <reified T> postData(path: String, jsonBody: String?, role: LoginRole = LoginRole.Client): T {
    val raw = postRaw(path, jsonBody, role)
    val env = json.decodeFromString<ApiEnvelope<T>>(raw)
    if (env.code != 0) {
      val msg = env.message ?: "${env.code}"
      if (SessionManager.looksLikeUnauthorized(null, env.code, msg)) failUnauthorized(msg)
      throw AuthException(msg, env.code)
    }
    return env.data ?: throw AuthException(env.message ?: "", env.code)
  }

  suspend fun putRaw(path: String, jsonBody: String? = null, role: LoginRole = LoginRole.Client): String {
    val body = jsonBody?.toRequestBody(jsonMedia) ?: ByteArray(0).toRequestBody()
    return request("PUT", path, body, role, allowRefresh = true)
  }

  suspend inline fun <reified T> putData(path: String, jsonBody: String?, role: LoginRole = LoginRole.Client): T {
    val raw = putRaw(path, jsonBody, role)
    val env = json.decodeFromString<ApiEnvelope<T>>(raw)
    if (env.code != 0) {
      val msg = env.message ?: "${env.code}"
      if (SessionManager.looksLikeUnauthorized(null, env.code, msg)) failUnauthorized(msg)
      throw AuthException(msg, env.code)
    }
    return env.data ?: throw AuthException(env.message ?: "", env.code)
  }

  suspend inline fun <reified T> postMultipartData(
    path: String, fileName: String, bytes: ByteArray, mime: String,
    role: LoginRole = LoginRole.Client,
    noinline onProgress: ((Float) -> Unit)? = null,
  ): T {
    val raw = postMultipart(path, fileName = fileName, bytes = bytes, mime = mime, role = role, onProgress = onProgress)
    val env = json.decodeFromString<ApiEnvelope<T>>(raw)
    if (env.code != 0) {
      val msg = env.message ?: "${env.code}"
      if (SessionManager.looksLikeUnauthorized(null, env.code, msg)) failUnauthorized(msg)
      throw AuthException(msg, env.code)
    }
    return env.data ?: throw AuthException(env.message ?: "", env.code)
  }

  // Applies the same envelope rules to text that has already been fetched, for example from
  // getRaw.
  suspend inline fun <reified T> parseData(text: String): T {
    val env = json.decodeFromString<ApiEnvelope<T>>(text)
    if (env.code != 0) {
      val msg = env.message ?: "${env.code}"
      if (SessionManager.looksLikeUnauthorized(null, env.code, msg)) failUnauthorized(msg)
      throw AuthException(msg, env.code)
    }
    return env.data ?: throw AuthException(env.message ?: "", env.code)
  }

  // Differs from parseData only in returning null data instead of throwing.
  suspend inline fun <reified T> parseDataOrNull(text: String): T? {
    val env = json.decodeFromString<ApiEnvelope<T>>(text)
    if (env.code != 0) {
      val msg = env.message ?: "${env.code}"
      if (SessionManager.looksLikeUnauthorized(null, env.code, msg)) failUnauthorized(msg)
      throw AuthException(msg, env.code)
    }
    return env.data
  }

  suspend inline fun <reified T> getDataOrNull(path: String, role: LoginRole = LoginRole.Client): T? {
    val raw = getRaw(path, role)
    val env = json.decodeFromString<ApiEnvelope<T>>(raw)
    if (env.code != 0) {
      val msg = env.message ?: "${env.code}"
      if (SessionManager.looksLikeUnauthorized(null, env.code, msg)) failUnauthorized(msg)
      throw AuthException(msg, env.code)
    }
    return env.data
  }

  // Returns Nothing, so callers can use it as an expression; with no session manager it only
  // throws.
  fun failUnauthorized(message: String): Nothing {
    sessionManager?.notifyUnauthorized(message)
    throw SessionExpiredException(message)
  }

  private suspend fun request(
    method: String,
    path: String,
    body: RequestBody?,
    role: LoginRole,
    allowRefresh: Boolean = true,
  ): String = withContext(Dispatchers.IO) {
    // This call is made inside the IO context, so it does not block the caller's thread.
    var access = tokenStore.getAccessBlocking(role)
    if (access.isNullOrBlank()) {
      // A missing token gets one refresh attempt before the request is sent at all.
      if (allowRefresh && tryRefresh(role)) {
        access = tokenStore.getAccessBlocking(role)
      }
      if (access.isNullOrBlank()) {
        failUnauthorized("")
      }
    }

    // Relative paths are joined with one slash: base ".../api/v1" with "/users" gives
    // ".../api/v1/users".
    val url = if (path.startsWith("http")) path else baseUrl + "/" + path.trimStart('/')

    val builder = Request.Builder().url(url)
    // Other methods pass the body as given, which may be null.
    when (method) {
      "GET" -> builder.get()
      "POST" -> builder.post(body ?: ByteArray(0).toRequestBody())
      "PUT" -> builder.put(body ?: ByteArray(0).toRequestBody())
      else -> builder.method(method, body)
    }
    builder.header("Authorization", "Bearer $access")

    client.newCall(builder.build()).execute().use { resp ->
      val text = resp.body?.string() ?: ""
      if (!resp.isSuccessful) {
        // An error body that is not an envelope falls back to the status: a 500 with an HTML body
        // throws AuthException("500", 500).
        val parsed = runCatching { json.decodeFromString<ApiEnvelope<JsonElement?>>(text) }.getOrNull()
        val msg = parsed?.message ?: "${resp.code}"
        val looks401 = SessionManager.looksLikeUnauthorized(resp.code, parsed?.code, msg)
        if (!looks401) {
          throw AuthException(msg, parsed?.code ?: resp.code)
        }
        // The retry passes allowRefresh = false, so there is at most one retry, and a second
        // unauthorized reply ends in failUnauthorized.
        if (allowRefresh && tryRefresh(role)) {
          Log.i(TAG, "401 → refreshed, retry $method $path")
          return@use request(method, path, body, role, allowRefresh = false)
        }
        failUnauthorized(msg)
      }
      // A 2xx body can still carry an unauthorized envelope code; a body that does not decode
      // counts as not unauthorized.
      val isBizUnauthorized = runCatching {
        val env = json.decodeFromString<ApiEnvelope<JsonElement?>>(text)
        SessionManager.looksLikeUnauthorized(null, env.code, env.message)
      }.getOrDefault(false)
      // 业务层 401：刷新成功则重试一次，否则原样返回，由调用方解析处理
      if (isBizUnauthorized) {
        if (allowRefresh && tryRefresh(role)) {
          Log.i(TAG, "biz 401 → refreshed, retry $method $path")
          return@use request(method, path, body, role, allowRefresh = false)
        }
      }
      // If refreshing failed, this text still holds the unauthorized envelope, and the typed
      // helpers turn it into SessionExpiredException.
      text
    }
  }

  // With no refresher this returns false; cancellation is rethrown so the coroutine still stops,
  // and any other failure becomes false.
  private suspend fun tryRefresh(role: LoginRole): Boolean {
    val refresher = tokenRefresher ?: return false
    return try {
      refresher(role)
    } catch (e: CancellationException) {
      throw e
    } catch (_: Throwable) {
      false
    }
  }

  companion object {
    /**
     * Log tag for the retry messages.
     */
    private const val TAG = "LoveKaifaApi"
  }

  // 带进度的 RequestBody：分块写入并回调 0..1 进度，供上传进度条使用
  private class ProgressRequestBody(
    private val bytes: ByteArray,
    private val contentType: MediaType?,
    private val onProgress: (Float) -> Unit,
  ) : RequestBody() {
    override fun contentType() = contentType
    /**
     * A fixed length lets the multipart body compute its total length.
     */
    override fun contentLength() = bytes.size.toLong()
    override fun writeTo(sink: BufferedSink) {
      // Coercing to at least 1 avoids dividing by zero: an empty file skips the loop and reports
      // only 0 and then 1.
      val total = bytes.size.toLong().coerceAtLeast(1)
      var written = 0L
      onProgress(0f)
      var offset = 0
      // Writes 64 KiB at a time: a 150 KiB file reports about 0.43, 0.85 and then 1.0.
      val chunk = 64 * 1024
      while (offset < bytes.size) {
        val n = minOf(chunk, bytes.size - offset)
        sink.write(bytes, offset, n)
        offset += n
        written += n
        onProgress((written.toFloat() / total).coerceIn(0f, 1f))
      }
      // Because execute is synchronous, progress callbacks run on the IO thread that made the
      // call, and they count bytes handed to the sink rather than bytes the server has confirmed.
      sink.flush()
      onProgress(1f)
    }
  }
}
