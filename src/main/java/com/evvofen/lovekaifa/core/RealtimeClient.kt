/*
 * Keeps a single OkHttp WebSocket connection signed in with a bearer token, queues outgoing JSON
 * frames until the server answers with auth_ok, and republishes every incoming frame on a shared
 * flow. connect() calls openSocket(), which fetches the token (refreshing it at most once), opens
 * the socket and, in onOpen, sends an auth frame and starts a heartbeat; auth_ok then sets ready
 * and flushes the queue. The send methods wrap payloads as {type, payload} frames and send at once
 * only when ready and nothing is queued; otherwise they queue. A generation counter makes
 * callbacks from replaced sockets no-ops, while manuallyClosed stops reconnects. Close and failure
 * schedule a backoff reconnect, and a 401 error tries one token refresh before calling
 * onUnauthorized.
 */
package com.evvofen.lovekaifa.core

import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * tokenProvider is awaited before each connect attempt and again in onOpen for the auth frame.
 * When tokenRefresher returns true, a fresh token can be read from tokenProvider. onUnauthorized
 * gets a user-facing message once the client stops trying to connect.
 */
class RealtimeClient(
    private val tokenProvider: suspend () -> String?,
    private val onUnauthorized: ((String) -> Unit)? = null,
    private val tokenRefresher: (suspend () -> Boolean)? = null,
    private val wsUrl: String = AppConfig.rebase("wss://back.chatapp.example/ws")
) {
    /**
     * With SupervisorJob, a failing child coroutine does not cancel the scope, so later launches
     * from listeners and senders still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A read timeout of 0 disables it, so a quiet long-lived socket is not dropped for idleness.
     * pingInterval makes OkHttp send protocol-level pings; these are separate from the JSON ping
     * frames in startHeartbeat.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Set by openSocket through compareAndSet and by onOpen. Cleared by disconnect, openSocket and
     * close or failure callbacks, the callbacks only when it still holds their own socket.
     */
    private val socketRef = AtomicReference<WebSocket?>(null)
    /**
     * True only from auth_ok until the next close, failure, 401 or new connect attempt; the
     * direct-send path in every send method relies on it.
     */
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    /**
     * Emit suspends only once 128 frames are waiting for the slowest collector. There is no
     * replay, so a collector that subscribes late misses earlier frames.
     */
    private val _events = MutableSharedFlow<JSONObject>(extraBufferCapacity = 128)
    val events: SharedFlow<JSONObject> = _events.asSharedFlow()

    /**
     * Serialized frames in send order. flushQueue takes from the head and puts a failed frame back
     * at the head, so order is kept. Only disconnect clears it; reconnects keep it.
     */
    private val queue = ConcurrentLinkedDeque<String>()
    /**
     * Held only by flushQueue, so two flushes running at once cannot interleave frames.
     */
    private val sendMutex = Mutex()

    // 本人 userId：auth_ok 后写入；连接断开时清空，避免旧账号残留
    @Volatile
    var authedUserId: String? = null
        private set

    /**
     * At most one reconnect and one heartbeat job are tracked; starting a new one cancels the old.
     */
    private var reconnectJob: Job? = null
    private var heartbeatJob: Job? = null
    /**
     * Exponent for the reconnect backoff. onOpen resets it to 0, and each scheduled reconnect adds
     * one.
     */
    private var reconnectAttempt = 0

    /**
     * Set by disconnect, by a connect attempt with no token and by a failed 401 refresh. Cleared
     * by connect, reconnectKeepingQueue and a successful refresh. While it is set, openSocket and
     * scheduleReconnect do nothing.
     */
    private val manuallyClosed = AtomicBoolean(false)
    /**
     * Each connect attempt takes a new number and passes it to its listener. Any callback whose
     * number no longer matches is ignored. disconnect and handleWsUnauthorized also bump it to
     * disown the current socket.
     */
    private val generation = AtomicInteger(0)
    /**
     * Limits token refresh to one try, shared by the missing-token path and the 401 path, until
     * the next auth_ok resets it.
     */
    private val authRefreshTried = AtomicBoolean(false)

    // ====== lifecycle ======
    fun connect() {
        // Must be cleared first, because openSocket returns at once while the flag is set.
        manuallyClosed.set(false)
        openSocket()
    }

    /**
     * Bumping generation before closing makes this socket's onClosed return early, so no reconnect
     * is scheduled. Queued frames are dropped.
     */
    fun disconnect() {
        manuallyClosed.set(true)
        _ready.value = false
        authedUserId = null
        heartbeatJob?.cancel()
        reconnectJob?.cancel()
        generation.incrementAndGet()
        // getAndSet means only one caller closes this socket; 1000 is the normal-closure code.
        socketRef.getAndSet(null)?.close(1000, "bye")
        queue.clear()
    }

    /**
     * 文本乐观上屏专用入口
     *
     * - 会把 pendingId/clientMsgId 写进 payload
     * - 连接未 ready 时入队，ready 后自动 flush
     */
    fun sendPendingText(
        pendingId: String,
        text: String,
        clientMsgId: String = newClientMsgId(authedUserId ?: "client"),
        replyTo: String? = null
    ): Boolean {
        // The default clientMsgId is built when the call is made, from authedUserId at that
        // moment, or "client" before auth_ok.
        val content = JSONObject()
            .put("kind", "text")
            .put("text", text) // 不 trim
        return sendPendingContent(
            pendingId = pendingId,
            content = content,
            clientMsgId = clientMsgId,
            replyTo = replyTo
        )
    }

    /**
     * image/video/file 乐观上屏专用入口。
     */
    fun sendPendingMedia(
        pendingId: String,
        kind: String,
        src: String,
        caption: String? = null,
        clientMsgId: String = newClientMsgId(authedUserId ?: "client"),
        fileName: String? = null,
        mime: String? = null,
        size: Long? = null,
        replyTo: String? = null
    ): Boolean {
        // Invalid input throws IllegalArgumentException instead of returning false.
        require(kind == "image" || kind == "video" || kind == "file") { "kind 仅支持 image/video/file" }
        val remote = src.trim()
        require(remote.isNotBlank()) { "src 不能为空" }
        val content = JSONObject().put("kind", kind).put("src", remote)
        // Optional fields are added only when non-blank after trim. size is added only when
        // positive, so 0 or a negative value is left out.
        caption?.trim()?.takeIf { it.isNotEmpty() }?.let { content.put("caption", it) }
        fileName?.trim()?.takeIf { it.isNotEmpty() }?.let { content.put("name", it) }
        mime?.trim()?.takeIf { it.isNotEmpty() }?.let { content.put("mime", it) }
        if (size != null && size > 0L) content.put("size", size)
        return sendPendingContent(
            pendingId = pendingId,
            content = content,
            clientMsgId = clientMsgId,
            replyTo = replyTo
        )
    }

    /**
     * voice 乐观上屏专用入口
     */
    fun sendPendingVoice(
        pendingId: String,
        src: String,
        duration: Int,
        clientMsgId: String = newClientMsgId(authedUserId ?: "client"),
        mime: String? = null,
        size: Long? = null,
        name: String? = null,
        replyTo: String? = null
    ): Boolean {
        val remote = src.trim()
        require(remote.isNotBlank()) { "src 不能为空" }

        // voiceContentJson trims src again and passes duration through clampVoiceDurationSec.
        val content = voiceContentJson(
            src = remote,
            duration = duration,
            mime = mime,
            size = size,
            name = name
        )

        return sendPendingContent(
            pendingId = pendingId,
            content = content,
            clientMsgId = clientMsgId,
            replyTo = replyTo
        )
    }

    /** 群聊：直接发一个完整 content */
    fun sendGroupContent(
        groupId: String,
        content: JSONObject,
        clientMsgId: String = newClientMsgId(authedUserId ?: "client"),
        replyTo: String? = null
    ): Boolean {
        // Group payloads carry groupId where private ones carry pendingId; the frame envelope and
        // queueing are the same.
        val payload = JSONObject()
            .put("groupId", groupId)
            .put("clientMsgId", clientMsgId)
            .put("content", content)
        replyTo?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("replyTo", it) }
        // kind is used only for logging; optString gives an empty string when content has no kind.
        return enqueueMessageFrame(payload, content.optString("kind"), "groupId=$groupId", clientMsgId)
    }

    fun sendGroupText(
        groupId: String,
        text: String,
        clientMsgId: String = newClientMsgId(authedUserId ?: "client"),
        replyTo: String? = null
    ): Boolean {
        val content = JSONObject().put("kind", "text").put("text", text)
        return sendGroupContent(groupId, content, clientMsgId, replyTo)
    }

    fun sendGroupMedia(
        groupId: String,
        kind: String,
        src: String,
        caption: String? = null,
        clientMsgId: String = newClientMsgId(authedUserId ?: "client"),
        fileName: String? = null,
        mime: String? = null,
        size: Long? = null,
        replyTo: String? = null
    ): Boolean {
        // Same checks and optional-field rules as sendPendingMedia.
        require(kind == "image" || kind == "video" || kind == "file") { "kind 仅支持 image/video/file" }
        val remote = src.trim()
        require(remote.isNotBlank()) { "src 不能为空" }
        val content = JSONObject().put("kind", kind).put("src", remote)
        caption?.trim()?.takeIf { it.isNotEmpty() }?.let { content.put("caption", it) }
        fileName?.trim()?.takeIf { it.isNotEmpty() }?.let { content.put("name", it) }
        mime?.trim()?.takeIf { it.isNotEmpty() }?.let { content.put("mime", it) }
        if (size != null && size > 0L) content.put("size", size)
        return sendGroupContent(groupId, content, clientMsgId, replyTo)
    }

    fun sendGroupVoice(
        groupId: String,
        src: String,
        duration: Int,
        clientMsgId: String = newClientMsgId(authedUserId ?: "client"),
        mime: String? = null,
        size: Long? = null,
        name: String? = null,
        replyTo: String? = null
    ): Boolean {
        val remote = src.trim()
        require(remote.isNotBlank()) { "src 不能为空" }
        return sendGroupContent(
            groupId,
            voiceContentJson(remote, duration, mime, size, name),
            clientMsgId,
            replyTo
        )
    }

    /** 私聊：直接发一个完整 content */
    fun sendPendingContent(
        pendingId: String,
        content: JSONObject,
        clientMsgId: String = newClientMsgId(authedUserId ?: "client"),
        replyTo: String? = null
    ): Boolean {
        // Payload shape is {pendingId, clientMsgId, content, replyTo?}; enqueueMessageFrame wraps
        // it as a "message" frame.
        val payload = JSONObject()
            .put("pendingId", pendingId)
            .put("clientMsgId", clientMsgId)
            .put("content", content)

        // 引用（可选，非空才 put）
        replyTo?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("replyTo", it) }

        // Always returns true, whether the frame was sent or queued.
        return enqueueMessageFrame(payload, content.optString("kind"), "pendingId=$pendingId", clientMsgId)
    }

    /**
     * 撤回消息；私聊与群聊共用同一帧格式。
     */
    fun sendRecall(
        messageId: String,
        groupId: String? = null,
        pendingId: String? = null,
        clientMsgId: String = newClientMsgId(authedUserId ?: "client")
    ): Boolean {
        val id = messageId.trim()
        // A blank messageId is the only case that returns false; every other call returns true,
        // even if the frame was only queued.
        if (id.isBlank()) return false
        val payload = JSONObject().put("clientMsgId", clientMsgId).put("messageId", id)
        val gid = groupId?.trim().orEmpty()
        val pid = pendingId?.trim().orEmpty()
        if (gid.isNotBlank()) payload.put("groupId", gid)
        if (pid.isNotBlank()) payload.put("pendingId", pid)
        val frame = JSONObject().put("type", "recall").put("payload", payload).toString()
        Log.d(TAG, "sendRecall messageId=$id group=$gid pending=$pid ready=${_ready.value}")
        // Same routing as enqueueMessageFrame. If ready is true but socketRef is null, or send is
        // refused, the frame is queued, ready is cleared and openSocket replaces the current
        // socket. The frame then goes out after the next auth_ok.
        return if (_ready.value && queue.isEmpty()) {
            socketRef.get()?.let { ws ->
                if (!ws.send(frame)) {
                    queue.offer(frame)
                    _ready.value = false
                    openSocket()
                }
            } ?: run {
                queue.offer(frame)
                _ready.value = false
                openSocket()
            }
            true
        } else {
            queue.offer(frame)
            // If a socket exists but auth_ok has not arrived, the frame waits for the flush that
            // auth_ok triggers.
            if (socketRef.get() == null && !manuallyClosed.get()) openSocket()
            true
        }
    }

    /** 私聊已读回执：上报 pendingId 会话中最后已读的消息 id。 */
    fun sendPendingRead(pendingId: String, lastReadMessageId: String): Boolean {
        val pid = pendingId.trim()
        val lastRead = lastReadMessageId.trim()
        // Returns false if either id is blank after trim; otherwise true, even if the frame was
        // only queued.
        if (pid.isBlank() || lastRead.isBlank()) return false
        val frame = JSONObject()
            .put("type", "pending_read")
            .put("payload", JSONObject()
                .put("pendingId", pid)
                .put("lastReadMessageId", lastRead))
            .toString()
        Log.d(TAG, "sendPendingRead pendingId=$pid lastRead=$lastRead ready=${_ready.value}")
        return if (_ready.value && queue.isEmpty()) {
            socketRef.get()?.let { ws ->
                if (!ws.send(frame)) {
                    queue.offer(frame)
                    _ready.value = false
                    openSocket()
                }
            } ?: run {
                queue.offer(frame)
                _ready.value = false
                openSocket()
            }
            true
        } else {
            queue.offer(frame)
            if (socketRef.get() == null && !manuallyClosed.get()) openSocket()
            true
        }
    }

    /**
     * The payload is sent as given; only its action is read, for the log. Always returns true.
     */
    fun sendWebrtc(payload: JSONObject): Boolean {
        val frame = JSONObject()
            .put("type", "webrtc")
            .put("payload", payload)
            .toString()

        Log.d(TAG, "sendWebrtc action=${payload.optString("action")} ready=${_ready.value}")

        return if (_ready.value && queue.isEmpty()) {
            val ws = socketRef.get()
            val ok = ws?.send(frame) == true
            if (!ok) {
                queue.offer(frame)
                _ready.value = false
                openSocket()
            }
            true
        } else {
            queue.offer(frame)
            if (socketRef.get() == null && !manuallyClosed.get()) openSocket()
            true
        }
    }

    /**
     * Shared by all private and group message sends. targetLog and clientMsgId are used only in
     * the log line.
     */
    private fun enqueueMessageFrame(
        payload: JSONObject,
        kind: String,
        targetLog: String,
        clientMsgId: String
    ): Boolean {
        val frame = JSONObject().put("type", "message").put("payload", payload).toString()

        Log.d(TAG, "sendMessage kind=$kind $targetLog ready=${_ready.value} userId=$authedUserId msgId=$clientMsgId")

        // Returns true whether the frame went out now or was queued; false is never returned here.
        // While queued frames remain, a new one queues behind them so it can't overtake them.
        return if (_ready.value && queue.isEmpty()) {
            val ws = socketRef.get()
            val ok = ws?.send(frame) == true
            if (!ok) {
                Log.w(TAG, "socket send failed, queue + reconnect")
                queue.offer(frame)
                _ready.value = false
                openSocket() // queue 已包含 frame
            }
            true
        } else {
            queue.offer(frame)
            // Opens only when no socket exists or is connecting and the client was not closed on
            // purpose; otherwise the frame waits for the running flush or the next auth_ok.
            if (socketRef.get() == null && !manuallyClosed.get()) openSocket()
            true
        }
    }

    /**
     * Unlike disconnect, this keeps the queue and does not bump generation itself. openSocket
     * takes a new generation and cancels the old socket, and queued frames go out after the new
     * auth_ok.
     */
    fun reconnectKeepingQueue() {
        manuallyClosed.set(false)
        _ready.value = false
        authedUserId = null
        heartbeatJob?.cancel()
        reconnectJob?.cancel()
        openSocket()
    }

    // ====== internal ======
    private fun openSocket() {
        // This check runs before the coroutine starts; the same flag is checked again after the
        // token wait.
        if (manuallyClosed.get()) return

        scope.launch {
            // The token is fetched inside the coroutine because tokenProvider is a suspend
            // function.
            var token = tokenProvider()?.trim()
            // Refresh is tried only once and only when there is no token; the token is read again
            // only if the refresh reports success.
            if (token.isNullOrBlank() && tokenRefresher != null && !authRefreshTried.get()) {
                authRefreshTried.set(true)
                if (tokenRefresher.invoke()) {
                    token = tokenProvider()?.trim()
                }
            }
            // disconnect() may have run while the token was awaited.
            if (manuallyClosed.get()) return@launch
            // With no token, the client stays closed until connect or reconnectKeepingQueue. It
            // also emits a made-up error event with code 401, shaped like a server error frame, so
            // collectors can treat both the same.
            if (token.isNullOrBlank()) {
                Log.e(TAG, "no access token, skip WS connect")
                _ready.value = false
                manuallyClosed.set(true)
                onUnauthorized?.invoke("未登录或 Token 未保存，请重新登录")
                _events.emit(
                    JSONObject()
                        .put("type", "error")
                        .put(
                            "payload",
                            JSONObject()
                                .put("code", 401)
                                .put("message", "未登录或 Token 未保存，请重新登录")
                        )
                )
                return@launch
            }

            // The listener below captures gen; every callback checks it against the current
            // counter.
            val gen = generation.incrementAndGet()

            // 切断旧 socket（不清 queue）
            _ready.value = false
            authedUserId = null
            // The old socket is cancelled, not closed gracefully. Its callbacks are ignored
            // because generation has already moved on, and the queue is kept.
            socketRef.getAndSet(null)?.cancel()

            Log.i(TAG, "connecting $wsUrl gen=$gen tokenLen=${token.length}")

            // The request carries only the URL; the token is sent in the auth frame after the
            // socket opens.
            val req = Request.Builder().url(wsUrl).build()

            val ws = client.newWebSocket(req, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // A socket from an earlier attempt that opens late is discarded.
                    if (gen != generation.get()) {
                        webSocket.cancel()
                        return
                    }
                    // Backoff resets when the socket opens, before auth_ok, so a server that
                    // accepts the socket and then closes it retries after about 1 s each time.
                    reconnectAttempt = 0
                    socketRef.set(webSocket)

                    scope.launch {
                        // The token is read again in case it changed while connecting; the token
                        // from the connect step is the fallback.
                        val authToken = tokenProvider()?.trim() ?: token
                        val authFrame = JSONObject()
                            .put("type", "auth")
                            .put("payload", JSONObject().put("token", authToken))

                        val sent = webSocket.send(authFrame.toString())
                        Log.i(TAG, "auth sent=$sent tokenLen=${authToken.length}")
                        // The heartbeat starts only if OkHttp accepted the auth frame.
                        // connection_open is emitted either way.
                        if (sent) startHeartbeat(webSocket, gen)
                        _events.emit(JSONObject().put("type", "connection_open"))
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (gen != generation.get()) return

                    // Frames that are not JSON objects are dropped without an event.
                    val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                    val type = msg.optString("type")
                    Log.d(TAG, "← $type raw=${text.take(200)}")

                    if (type == "auth_ok") {
                        val p = msg.optJSONObject("payload")
                        val uid = p?.optString("userId")
                        Log.i(TAG, "auth_ok userId=$uid")
                        authRefreshTried.set(false)
                        // A missing or blank userId is stored as null, but ready is still set to
                        // true.
                        authedUserId = uid?.takeIf { it.isNotBlank() }
                        _ready.value = true
                        // The flush uses the socket passed to this callback, not socketRef.
                        flushQueue(webSocket)
                    } else if (type == "error") {
                        val p = msg.optJSONObject("payload")
                        val code = p?.optInt("code")
                        val errorMessage = p?.optString("message").orEmpty()
                        Log.e(TAG, "ws error code=$code msg=$errorMessage full=$text")
                        // Only code 401 changes connection state; other error codes are logged and
                        // passed on.
                        if (code == 401) {
                            handleWsUnauthorized(
                                webSocket,
                                if (errorMessage.isBlank()) "认证失败，Token 无效或已过期" else errorMessage
                            )
                        }
                    }

                    // Emitted on the listener thread, so collectors get messages in the order they
                    // came; it waits only while the buffer is full. auth_ok and error frames are
                    // passed on as well.
                    runBlocking { _events.emit(msg) }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Closing in reply completes the close handshake; onClosed follows.
                    webSocket.close(code, reason)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (gen != generation.get()) return
                    Log.w(TAG, "closed code=$code reason=$reason")
                    heartbeatJob?.cancel()
                    _ready.value = false
                    authedUserId = null
                    // The identity check keeps a newer socket in socketRef from being cleared.
                    if (socketRef.get() === webSocket) socketRef.set(null)
                    scope.launch {
                        _events.emit(
                            JSONObject()
                                .put("type", "connection_close")
                                .put("payload", JSONObject().put("code", code).put("reason", reason))
                        )
                    }
                    scheduleReconnect()
                }

                // Handled like onClosed, except the connection_close payload has only a reason,
                // with "network error" when the throwable has no message.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (gen != generation.get()) return
                    Log.e(TAG, "failure: ${t.message}", t)
                    heartbeatJob?.cancel()
                    _ready.value = false
                    authedUserId = null
                    if (socketRef.get() === webSocket) socketRef.set(null)
                    scope.launch {
                        _events.emit(
                            JSONObject()
                                .put("type", "connection_close")
                                .put("payload", JSONObject().put("reason", t.message ?: "network error"))
                        )
                    }
                    scheduleReconnect()
                }
            })

            // 只在 socketRef 为空时填入，不覆盖 onOpen 已设好的连接，也不覆盖 onClosed 置入的 null
            socketRef.compareAndSet(null, ws)
        }
    }

    /**
     * The loop polls until the queue is empty, so frames queued during the flush are sent in the
     * same pass. Frames left after a failed send wait for the next auth_ok.
     */
    private fun flushQueue(ws: WebSocket) {
        scope.launch {
            // The mutex keeps two flushes from interleaving frames. On a failed send the frame is
            // put back at the head and the loop stops; what remains is sent on the next auth_ok.
            sendMutex.withLock {
                while (true) {
                    val frame = queue.poll() ?: break
                    val ok = ws.send(frame)
                    Log.d(TAG, "flush send ok=$ok")
                    if (!ok) {
                        queue.offerFirst(frame)
                        break
                    }
                }
            }
        }
    }

    /**
     * Sends a JSON ping every 25 s, the first one 25 s after start. The loop ends when the job is
     * cancelled, the generation changes or send returns false.
     */
    private fun startHeartbeat(ws: WebSocket, gen: Int) {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive && gen == generation.get()) {
                delay(25_000)
                if (!ws.send(JSONObject().put("type", "ping").toString())) break
            }
        }
    }

    /**
     * Delay is 1000 × 1.5^attempt ms, capped at 30000. Attempt 0 waits 1000 ms, 1 waits 1500, 2
     * waits 2250 and 5 waits 7593. At attempt 9, 1.5^9 × 1000 ≈ 38443, so the cap of 30000 applies
     * from then on.
     */
    private fun scheduleReconnect() {
        if (manuallyClosed.get()) return
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            val base = 1000L
            val max = 30_000L
            val exp = 1.5.pow(reconnectAttempt.toDouble())
            val delayMs = (base * exp).toLong().coerceAtMost(max)
            reconnectAttempt += 1
            Log.d(TAG, "reconnect in ${delayMs}ms attempt=$reconnectAttempt")
            delay(delayMs)
            // Checked again after the delay, because disconnect or a failed 401 may have run in
            // the meantime.
            if (!manuallyClosed.get()) openSocket()
        }
    }

    /**
     * Runs on the listener thread from onMessage, before the error frame is emitted to collectors.
     */
    private fun handleWsUnauthorized(ws: WebSocket, msg: String) {
        _ready.value = false
        authedUserId = null
        reconnectJob?.cancel()
        heartbeatJob?.cancel()
        // 1008 is the policy-violation close code. Reconnect and heartbeat were cancelled just
        // above, and bumping generation makes this socket's onClosed a no-op, so only the refresh
        // path below decides whether to connect again.
        generation.incrementAndGet()
        runCatching { ws.close(1008, "reauth") }
        scope.launch {
            // getAndSet checks and marks in one step, so a second 401 does not start another
            // refresh until auth_ok resets the flag. A refresher that throws counts as false.
            if (!authRefreshTried.getAndSet(true) && tokenRefresher != null) {
                Log.i(TAG, "ws 401 → try refresh token")
                val refreshed = runCatching { tokenRefresher.invoke() }.getOrDefault(false)
                if (refreshed) {
                    Log.i(TAG, "ws token refreshed, reconnect")
                    // manuallyClosed is cleared because openSocket does nothing while it is set,
                    // for example after an earlier missing-token stop.
                    manuallyClosed.set(false)
                    openSocket()
                    return@launch
                }
            }
            Log.w(TAG, "ws 401 → refresh failed, require login")
            // After this the client stays closed and queued frames stay queued until connect or
            // reconnectKeepingQueue is called.
            manuallyClosed.set(true)
            onUnauthorized?.invoke(msg)
        }
    }

    companion object {
        private const val TAG = "LoveKaifaWS"

        /**
         * Format is <userId>_<epoch millis>_<first 6 hex chars of a random UUID>. The 24 random
         * bits separate ids made in the same millisecond.
         */
        fun newClientMsgId(userId: String = "local"): String {
            val randomHex = UUID.randomUUID().toString().replace("-", "").take(6)
            return "${userId}_${System.currentTimeMillis()}_${randomHex}"
        }

        /**
         * Public so callers build voice content the same way the send methods do. src is trimmed,
         * size is added only when positive, and mime and name only when non-blank.
         */
        fun voiceContentJson(
            src: String,
            duration: Int,
            mime: String? = null,
            size: Long? = null,
            name: String? = null
        ): JSONObject {
            val content = JSONObject()
                .put("kind", "voice")
                .put("src", src.trim())
                .put("duration", clampVoiceDurationSec(duration))
            mime?.trim()?.takeIf { it.isNotEmpty() }?.let { content.put("mime", it) }
            if (size != null && size > 0) content.put("size", size)
            name?.trim()?.takeIf { it.isNotEmpty() }?.let { content.put("name", it) }
            return content
        }
    }
}
