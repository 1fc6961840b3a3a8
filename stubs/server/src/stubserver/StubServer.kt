// A stand-in for the app's backend, which cannot be had here. It serves the REST API under
// /api/v1, the websocket at /ws and uploaded files under /uploads on 127.0.0.1 only, keeps its
// state in memory (seeded from stubs/server/seed.json) and offers an operator entry under /stub
// that plays the other side: customer service, developers, the SMS gateway, WeChat and the carrier.
package stubserver

import java.io.File
import java.net.InetAddress
import java.net.URLConnection
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** `mvn -q test-compile exec:java@stub-server -Dstub.port=8080`; an optional argument names another seed file. */
fun main(args: Array<String>) {
    val port = System.getProperty("stub.port")?.toIntOrNull() ?: 8080
    val server = StubServer(StubServer.loadSeed(args.firstOrNull() ?: StubServer.SEED_FILE))
    println("stand-in backend on ${server.start(port)} (set -Dlovekaifa.backend to this origin)")
    Thread.currentThread().join()
}

class Fail(val status: Int, message: String, val code: Int = status) : RuntimeException(message)

class Ctx(val s: StubServer, val req: RecordedRequest, val p: Map<String, String>) {
    val body: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(req.body.clone().readUtf8()).jsonObject }.getOrDefault(JsonObject(emptyMap()))
    }
    fun q(name: String): String? = req.requestUrl?.queryParameter(name)?.trim()?.takeIf { it.isNotEmpty() }
    fun str(key: String): String = body.s(key)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(422, "缺少参数 $key")
    /** The signed-in user of the Bearer token; 401 when it is missing, unknown or expired. */
    val me: Rec by lazy { s.userOfToken(req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()) }
    val client: Rec get() = me.also { if (it.s("role") != "client") throw Fail(403, "仅客户端可用") }
    fun page(items: List<Any?>): Rec {
        val page = q("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = q("pageSize")?.toIntOrNull()?.coerceIn(1, 200) ?: 20
        return rec("list" to items.drop((page - 1) * size).take(size), "total" to items.size, "page" to page, "pageSize" to size)
    }
}

class StubServer(seed: JsonObject) {
    companion object {
        const val SEED_FILE = "stubs/server/seed.json"
        fun loadSeed(path: String = SEED_FILE): JsonObject = Json.parseToJsonElement(File(path).readText()).jsonObject
    }

    private class Route(val method: String, val parts: List<String>, val handler: Ctx.() -> Any?)
    private val routes = mutableListOf<Route>()
    private val mws = MockWebServer()
    lateinit var origin: String
        private set

    // State, all guarded by this object's monitor.
    class Tok(val userId: String, var expiresAt: Long)
    val users = LinkedHashMap<String, Rec>()
    val access = HashMap<String, Tok>()
    val refresh = HashMap<String, Tok>()
    val smsCodes = HashMap<String, Pair<String, Long>>()
    val wechatCodes = HashMap<String, Rec>()
    val bindTickets = HashMap<String, Rec>()
    val oneClickTokens = HashMap<String, String>()
    val projects = LinkedHashMap<String, Rec>()
    val reports = HashMap<String, MutableList<Rec>>()
    val groups = LinkedHashMap<String, Rec>()
    val pendings = LinkedHashMap<String, Rec>()
    val messages = HashMap<String, MutableList<Rec>>()
    val readMarks = HashMap<String, Long>()
    val payments = LinkedHashMap<String, Rec>()
    val refunds = mutableListOf<Rec>()
    val realNameRequests = HashMap<String, Rec>()
    val calls = LinkedHashMap<String, Rec>()
    val groupCalls = LinkedHashMap<String, Rec>()
    val groupCallParts = HashMap<String, LinkedHashMap<String, Rec>>()
    private val uploads = HashMap<String, Pair<String, ByteArray>>()
    private val conns = mutableSetOf<Conn>()
    val seedData: JsonObject = seed
    private var counter = 1000L
    private var seq = 0L

    init {
        authRoutes()
        clientRoutes()
        callRoutes()
        operatorRoutes()
        seed.o("files")?.forEach { (path, b64) ->
            uploads[path] = (URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream") to Base64.getDecoder().decode(b64.str())
        }
        seed.a("users").forEach { val u = it.toRec(); users[u.s("userId")!!] = u }
        seed.a("projects").forEach { val p = it.toRec(); projects[p.s("projectId")!!] = p }
        seed.a("groups").forEach { val g = it.toRec(); groups[g.s("groupId")!!] = g }
        seed.a("payments").forEach { val o = it.toRec(); payments[o.s("paymentOrderId")!!] = o }
        projects.values.forEach { p -> reports[p.s("projectId")!!] = p.a("reports").map { it.toRec() }.toMutableList(); p.remove("reports") }
        seed.a("pendings").forEach {
            val p = it.toRec()
            pendings[p.s("pendingId")!!] = p
            p.remove("messages")
            it.jsonObject.a("messages").forEach { m -> val m2 = m.jsonObject; post("p:" + p.s("pendingId"), users[m2.s("authorId")]!!, m2.o("content")!!, null, null) }
        }
    }

    fun start(port: Int = 0): String {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        mws.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request for takeRequest(); drop them so memory stays flat.
                mws.takeRequest(0, TimeUnit.MILLISECONDS)
                return synchronized(this@StubServer) { handle(request) }
            }
        }
        mws.start(InetAddress.getByName("127.0.0.1"), port)
        origin = "http://127.0.0.1:${mws.port}"
        return origin
    }

    fun close() = mws.shutdown()

    // ---- what tests read or do directly -----------------------------------------------------

    @Synchronized fun lastSmsCode(phone: String): String? = smsCodes[phone]?.first

    /** Only tests may settle an order: the payment stand-in itself never does. */
    @Synchronized fun markPaid(paymentOrderId: String) {
        val o = payments[paymentOrderId] ?: throw Fail(404, "订单不存在")
        o["status"] = "paid"; o["paidAt"] = now(); o["providerTradeNo"] = "T" + newId("")
        o.s("pendingId")?.let { pendings[it]?.set("status", "paid") }
    }

    @Synchronized fun expireTokens(userId: String?, refreshToo: Boolean) {
        access.values.filter { userId == null || it.userId == userId }.forEach { it.expiresAt = 0 }
        if (refreshToo) refresh.values.filter { userId == null || it.userId == userId }.forEach { it.expiresAt = 0 }
    }

    // ---- routing ----------------------------------------------------------------------------

    internal fun on(method: String, pattern: String, handler: Ctx.() -> Any?) {
        routes += Route(method, "api/v1/$pattern".split('/'), handler)
    }

    internal fun op(pattern: String, handler: Ctx.() -> Any?) {
        routes += Route("POST", "stub/$pattern".split('/'), handler)
    }

    private fun handle(req: RecordedRequest): MockResponse {
        val segs = req.requestUrl?.pathSegments.orEmpty()
        return try {
            when {
                segs == listOf("ws") -> MockResponse().withWebSocketUpgrade(Conn())
                segs.firstOrNull() == "uploads" && req.method == "GET" -> {
                    val (mime, bytes) = uploads[segs.joinToString("/")] ?: throw Fail(404, "文件不存在")
                    MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(bytes))
                }
                segs.firstOrNull() == "stub" && req.method == "GET" -> MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8")
                    .setBody("后端替身：这里没有真实的支付或实名渠道，订单保持未支付。")
                else -> {
                    for (r in routes) {
                        if (r.method != req.method || r.parts.size != segs.size) continue
                        val p = HashMap<String, String>()
                        if (r.parts.indices.all { i -> r.parts[i].startsWith(":").also { if (it) p[r.parts[i].drop(1)] = segs[i] } || r.parts[i] == segs[i] }) {
                            return reply(200, rec("code" to 0, "message" to "ok", "data" to Ctx(this, req, p).(r.handler)()))
                        }
                    }
                    throw Fail(404, "接口不存在")
                }
            }
        } catch (f: Fail) {
            reply(f.status, rec("code" to f.code, "message" to f.message))
        }
    }

    private fun reply(status: Int, body: Rec) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(JsonObject(body).toString())

    // ---- shared helpers ---------------------------------------------------------------------

    fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    fun newId(prefix: String) = prefix + (++counter)
    fun token(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "")

    fun userOfToken(token: String?): Rec {
        val t = token?.let { access[it] }
        val u = t?.let { users[it.userId] }
        if (t == null || t.expiresAt < System.currentTimeMillis() || u == null || u.s("deletedAt") != null) throw Fail(401, "登录已失效")
        return u
    }

    fun user(id: String?): Rec = users[id] ?: throw Fail(404, "用户不存在")

    fun store(bytes: ByteArray, fileName: String, mime: String): String {
        val name = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "file" }
        val path = "uploads/${newId("f")}/$name"
        uploads[path] = mime to bytes
        return "/$path"
    }

    fun upload(ctx: Ctx): Rec {
        val boundary = ctx.req.getHeader("Content-Type")?.toMediaType()?.parameter("boundary") ?: throw Fail(400, "需要 multipart/form-data")
        MultipartReader(ctx.req.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (!disposition.contains("name=\"file\"")) continue
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val mime = part.headers["Content-Type"] ?: "application/octet-stream"
                return rec("url" to store(part.body.readByteArray(), fileName, mime))
            }
        }
        throw Fail(422, "缺少文件 file")
    }

    // ---- conversations: "p:<pendingId>" or "g:<groupId>" --------------------------------------

    fun members(key: String): List<String> = when (key[0]) {
        'p' -> pendings[key.drop(2)]?.let { listOfNotNull(it.s("clientId"), it.s("csId")) }
        else -> groups[key.drop(2)]?.a("memberIds")?.map { it.str() }
    } ?: throw Fail(404, "会话不存在")

    fun conv(key: String, userId: String): MutableList<Rec> {
        if (userId !in members(key)) throw Fail(403, "不在该会话中")
        if (key[0] == 'p' && pendings[key.drop(2)]?.s("status") == "cancelled") throw Fail(403, "会话已结束")
        return messages.getOrPut(key) { mutableListOf() }
    }

    fun post(key: String, author: Rec, content: JsonObject, clientMsgId: String?, replyTo: String?, extra: Rec = rec()): Rec {
        val list = conv(key, author.s("userId")!!)
        val id = newId("m")
        val target = replyTo?.let { r -> list.firstOrNull { it.s("messageId") == r } }
        val m = rec(
            "messageId" to id, "id" to id, "seq" to ++seq, "clientMsgId" to clientMsgId,
            (if (key[0] == 'p') "pendingId" else "groupId") to key.drop(2),
            "authorId" to author.s("userId"), "authorName" to author.s("name"), "authorRole" to author.s("role"),
            "authorAvatar" to author.s("avatar"), "role" to if (author.s("role") == "client") "user" else author.s("role"),
            "content" to content, "createdAt" to now(), "timestamp" to System.currentTimeMillis(), "replyTo" to replyTo,
            "reply" to target?.let {
                val c = it.o("content")
                rec("messageId" to it.s("messageId"), "authorId" to it.s("authorId"), "authorName" to it.s("authorName"),
                    "authorRole" to it.s("authorRole"), "kind" to c?.s("kind"), "text" to c?.s("text"), "src" to c?.s("src"))
            },
        )
        m.putAll(extra)
        list += m
        if (key[0] == 'p') pendings[key.drop(2)]?.set("updatedAt", now())
        members(key).forEach { push(it, "message_broadcast", m) }
        return m
    }

    fun recall(key: String, messageId: String, userId: String): Rec {
        val m = conv(key, userId).firstOrNull { it.s("messageId") == messageId } ?: throw Fail(404, "消息不存在")
        if (m.s("authorId") != userId) throw Fail(403, "只能撤回自己的消息")
        m["content"] = rec("kind" to "recalled"); m["recalled"] = true
        val note = rec("messageId" to messageId, "clientMsgId" to m.s("clientMsgId"), "seq" to m["seq"],
            (if (key[0] == 'p') "pendingId" else "groupId") to key.drop(2))
        members(key).forEach { push(it, "message_recalled", note) }
        return note
    }

    fun markRead(key: String, userId: String, messageId: String) {
        val m = conv(key, userId).firstOrNull { it.s("messageId") == messageId } ?: throw Fail(404, "消息不存在")
        readMarks["$key|$userId"] = maxOf(readMarks["$key|$userId"] ?: 0, m.s("seq")!!.toLong())
    }

    fun unread(key: String, userId: String): Int {
        val mark = readMarks["$key|$userId"] ?: 0
        return messages[key].orEmpty().count { it.s("seq")!!.toLong() > mark && it.s("authorId") != userId && it.b("recalled") != true }
    }

    /** Cursor paging of a conversation: before/after take a messageId or a seq; page 1 is the newest. */
    fun history(ctx: Ctx, key: String): Rec {
        fun cursor(v: String?) = v?.let { c -> messages[key].orEmpty().firstOrNull { it.s("messageId") == c }?.s("seq")?.toLong() ?: c.toLongOrNull() }
        val before = cursor(ctx.q("before"))
        val after = cursor(ctx.q("after"))
        val all = conv(key, ctx.me.s("userId")!!).filter { m ->
            val sq = m.s("seq")!!.toLong()
            (before == null || sq < before) && (after == null || sq > after)
        }
        val page = ctx.q("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = ctx.q("pageSize")?.toIntOrNull()?.coerceIn(1, 200) ?: 30
        val list = if (after != null) all.take(size) else all.dropLast((page - 1) * size).takeLast(size)
        return rec("list" to list, "total" to all.size, "page" to page, "pageSize" to size)
    }

    fun callRecord(ctx: Ctx, key: String): Rec {
        val b = ctx.body
        val dur = b.s("durationSec")?.toIntOrNull() ?: 0
        val content = rec("kind" to "call", "callType" to ctx.str("callType"), "status" to ctx.str("status"), "durationSec" to dur,
            "text" to if (dur > 0) "通话时长 %02d:%02d".format(dur / 60, dur % 60) else "未接通",
            "peerUserId" to b.s("peerUserId"), "peerName" to b.s("peerName"), "startedAt" to b.s("startedAt"),
            "endedAt" to b.s("endedAt"), "clientCallId" to b.s("clientCallId"))
        return post(key, ctx.client, JsonObject(content), b.s("clientMsgId"), null)
    }

    // ---- websocket ----------------------------------------------------------------------------

    fun push(userId: String, type: String, payload: Any?) {
        val frame = JsonObject(rec("type" to type, "payload" to payload)).toString()
        conns.filter { it.userId == userId }.forEach { it.ws?.send(frame) }
    }

    private inner class Conn : WebSocketListener() {
        var ws: WebSocket? = null
        var userId: String? = null

        fun send(type: String, payload: Any?) = ws?.send(JsonObject(rec("type" to type, "payload" to payload)).toString())

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@StubServer) { ws = webSocket; conns += this; Unit }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(this@StubServer) { conns -= this; Unit }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(this@StubServer) { conns -= this; Unit }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@StubServer) {
            val frame = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return@synchronized
            val p = frame.o("payload") ?: JsonObject(emptyMap())
            val type = frame.s("type")
            try {
                if (type == "auth") {
                    userId = userOfToken(p.s("token")).s("userId")
                    send("auth_ok", rec("userId" to userId))
                    return@synchronized
                }
                if (type == "ping") { send("pong", null); return@synchronized }
                val uid = userId ?: throw Fail(401, "未认证")
                val key = p.s("pendingId")?.let { "p:$it" } ?: p.s("groupId")?.let { "g:$it" }
                when (type) {
                    "message" -> {
                        val k = key ?: throw Fail(400, "缺少 pendingId 或 groupId")
                        val content = p.o("content")?.takeIf { c -> c.s("kind").let { it == "text" && !c.s("text").isNullOrBlank() || it in listOf("image", "video", "file", "voice") && !c.s("src").isNullOrBlank() } }
                            ?: throw Fail(400, "消息内容无效")
                        val cmid = p.s("clientMsgId")
                        val m = conv(k, uid).firstOrNull { cmid != null && it.s("clientMsgId") == cmid } ?: post(k, user(uid), content, cmid, p.s("replyTo"))
                        send("ack", rec("clientMsgId" to cmid, "messageId" to m.s("messageId"), "timestamp" to m["timestamp"], "seq" to m["seq"]))
                    }
                    "recall" -> {
                        recall(key ?: throw Fail(400, "缺少 pendingId 或 groupId"), p.s("messageId") ?: throw Fail(400, "缺少 messageId"), uid)
                        send("ack", rec("clientMsgId" to p.s("clientMsgId"), "messageId" to p.s("messageId"), "recalled" to true))
                    }
                    "pending_read" -> markRead(key ?: throw Fail(400, "缺少 pendingId"), uid, p.s("lastReadMessageId") ?: throw Fail(400, "缺少 lastReadMessageId"))
                    "webrtc" -> relaySignal(uid, p)
                    else -> throw Fail(400, "未知帧类型 $type")
                }
            } catch (f: Fail) {
                send("error", rec("code" to f.code, "message" to f.message, "clientMsgId" to p.s("clientMsgId")))
            }
        }
    }
}
