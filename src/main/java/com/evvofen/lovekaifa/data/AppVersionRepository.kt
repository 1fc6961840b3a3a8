/*
 * Fetches the latest app version record from the backend without a login token. latest builds the
 * query URL from baseUrl, runs a blocking OkHttp GET on the IO dispatcher, and unwraps the JSON
 * envelope. An HTTP error, a non-zero envelope code, a parse failure or a network exception is
 * logged and gives null, so callers get only data or null.
 */
package com.evvofen.lovekaifa.data

import android.util.Log
import com.evvofen.lovekaifa.core.AppConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 调用 GET /app-versions/latest?tag=android&currentVersionCode=N
 * 不需要登录 token。
 */
class AppVersionRepository(
    private val json: Json = Json {
        /**
         * Unknown keys are ignored and invalid values fall back to defaults, so extra or odd
         * server fields don't fail the parse.
         */
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        coerceInputValues = true
    },
    private val baseUrl: String = AppConfig.rebase("https://api.example/api/v1").trimEnd('/')
) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    suspend fun latest(tag: String = APP_TAG_ANDROID, currentVersionCode: Int): AppVersionLatest? = withContext(Dispatchers.IO) {
        val url = "$baseUrl/app-versions/latest?tag=${tag.trim()}&currentVersionCode=$currentVersionCode"
        val req = Request.Builder()
            .url(url)
            .get()
            .build()
        runCatching {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    Log.w(TAG, "latest http=${resp.code} body=${body.take(120)}")
                    // Returns null from the whole withContext block and skips envelope parsing.
                    return@withContext null
                }
                val env = json.decodeFromString(ApiEnvelope.serializer(AppVersionLatest.serializer()), body)
                // A successful HTTP response can still carry a business error, and only envelope
                // code 0 gives data.
                if (env.code != 0) {
                    Log.w(TAG, "latest biz code=${env.code} msg=${env.message}")
                    null
                } else env.data
            }
        }.onFailure {
            Log.w(TAG, "latest failed: ${it.message}")
        }.getOrNull()
    }

    companion object {
        private const val TAG = "AppVersion"
        const val APP_TAG_ANDROID = "android"
    }
}
