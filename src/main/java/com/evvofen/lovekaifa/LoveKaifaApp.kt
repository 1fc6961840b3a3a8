/*
 * Builds the app-wide object graph once at process start and exposes it through read-only
 * properties and a static instance. The token store feeds the session manager, the auth repository
 * and the HTTP layer, and the realtime client reuses them for the client role. A background
 * collector turns incoming message frames into unread counts and notifications. Both call managers
 * attach to the shared realtime client. The class also supplies Coil's global image loader.
 */
package com.evvofen.lovekaifa

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.VideoFrameDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import com.evvofen.lovekaifa.core.AppActivityTracker
import com.evvofen.lovekaifa.core.AppNotifier
import com.evvofen.lovekaifa.core.AppUpdateManager
import com.evvofen.lovekaifa.core.IncomingCallChannels
import com.evvofen.lovekaifa.core.PhoneOneClickAuth
import com.evvofen.lovekaifa.core.RealtimeClient
import com.evvofen.lovekaifa.core.SessionManager
import com.evvofen.lovekaifa.core.TokenStore
import com.evvofen.lovekaifa.core.UnreadStore
import com.evvofen.lovekaifa.core.WeChatAuthManager
import com.evvofen.lovekaifa.core.WebRtcCallManager
import com.evvofen.lovekaifa.core.WebRtcGroupCallManager
import com.evvofen.lovekaifa.data.ApiHttp
import com.evvofen.lovekaifa.data.AuthRepository
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.LoginRole
import com.evvofen.lovekaifa.data.WebRtcRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

class LoveKaifaApp : Application(), ImageLoaderFactory {
    /**
     * Each lateinit property is assigned only in onCreate, and reading one before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tokenStore: TokenStore
        private set
    lateinit var sessionManager: SessionManager
        private set
    lateinit var apiHttp: ApiHttp
        private set
    lateinit var authRepository: AuthRepository
        private set
    lateinit var clientRepository: ClientRepository
        private set
    lateinit var realtimeClient: RealtimeClient
        private set
    lateinit var unreadStore: UnreadStore
        private set
    lateinit var appNotifier: AppNotifier
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        tokenStore = TokenStore(this)
        sessionManager = SessionManager(tokenStore)

        WeChatAuthManager.init(this)
        PhoneOneClickAuth.init(this)
        AppActivityTracker.install(this)
        IncomingCallChannels.ensureIncomingChannel(this)
        AppUpdateManager.init(this)

        authRepository = AuthRepository(tokenStore)
        // The refresh lambda reads authRepository only when it is invoked, and it forwards
        // whichever role the HTTP layer asks to refresh.
        apiHttp = ApiHttp(tokenStore, sessionManager, { role ->
            authRepository.tryRefreshSession(role)
        })
        clientRepository = ClientRepository(apiHttp)
        unreadStore = UnreadStore(this)
        appNotifier = AppNotifier(this)

        // Fetches the client role's access token on demand (blocking), reports unauthorized
        // messages to the session manager, and refreshes only the client role's session.
        realtimeClient = RealtimeClient(
            { tokenStore.getAccessBlocking(LoginRole.Client) },
            { msg -> sessionManager.notifyUnauthorized(msg) },
            {
                authRepository.tryRefreshSession(LoginRole.Client)
            },
        )
        // A message from the other side counts as unread while its session is not open, and
        // posts a notification while the app is in the background.
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            realtimeClient.events.collect { frame ->
                val payload = frame.optJSONObject("payload")
                if (frame.optString("type") != "message_broadcast" || payload == null) return@collect
                // Messages written by the signed-in user are skipped, so echoes of one's own sends
                // neither count as unread nor notify.
                if (payload.optString("authorId") == realtimeClient.authedUserId) return@collect
                // A blank or missing pendingId skips the unread count, but the notification check
                // below still runs.
                payload.optString("pendingId").takeIf { it.isNotBlank() }?.let { unreadStore.countUp(it) }
                if (!AppActivityTracker.isInForeground) appNotifier.notifyMessage(payload)
            }
        }
        // Both call managers share one repository and the realtime client, so they must be bound
        // after realtimeClient is assigned.
        val webRtcRepository = WebRtcRepository(apiHttp, tokenStore)
        WebRtcCallManager.bind(this, webRtcRepository, realtimeClient)
        WebRtcGroupCallManager.bind(this, webRtcRepository, realtimeClient)
    }

    /** Coil 全局 ImageLoader：对象存储 / 上传图片请求不带 Bearer / Content-Type。 */
    override fun newImageLoader(): ImageLoader {
        // At most 64 image requests run at once across all hosts and 16 against any single host;
        // further calls wait in the dispatcher's queue.
        val dispatcher = Dispatcher().apply {
            maxRequests = 64
            maxRequestsPerHost = 16
        }
        // The 35-second callTimeout caps the whole call, including redirects and retries, even
        // when each connect, read and write step stays within its own limit.
        val imagePipelineClient = OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .callTimeout(35, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .followSslRedirects(true)
            .addInterceptor { chain ->
                val original = chain.request()
                val host = original.url.host
                // Example: a path containing /uploads/, or a host containing "oss" in any case, is
                // sent as a plain GET without Authorization and Content-Type; other URLs pass
                // through unchanged.
                val isObjectImageUrl =
                    original.url.encodedPath.contains("/uploads/") ||
                        host.contains("oss", ignoreCase = true) ||
                        host.contains("aliyuncs.com", ignoreCase = true)
                val request = if (isObjectImageUrl) {
                    original.newBuilder()
                        .get()
                        .removeHeader("Authorization")
                        .removeHeader("Content-Type")
                        .build()
                } else {
                    original
                }
                chain.proceed(request)
            }
            .build()

        return ImageLoader.Builder(this)
            .okHttpClient(imagePipelineClient)
            .components {
                // 视频缩略图：解码时抽取首帧。
                add(VideoFrameDecoder.Factory())
            }
            .crossfade(true)
            // 忽略 HTTP 缓存头，始终使用内存 + 磁盘缓存。
            .respectCacheHeaders(false)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            .memoryCache {
                // Coil sizes this cache at 28 percent of the app's available memory, for example
                // about 143 MB when the memory class is 512 MB.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.28)
                    .build()
            }
            .diskCache {
                // 384 × 1024 × 1024 = 402,653,184 bytes of image files under cacheDir/image_cache,
                // a directory the system may clear.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(384L * 1024L * 1024L)
                    .build()
            }
            .build()
    }

    companion object {
        lateinit var instance: LoveKaifaApp
            private set
    }
}
