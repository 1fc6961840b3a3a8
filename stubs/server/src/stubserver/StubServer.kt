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
import kotlinx.serialization.json.jsonArray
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
    val server = StubServer(StubServer.loadSeed(args.firstOrNull() ?: StubServer.SEED_FILE))
    println("stand-in backend on ${server.start(System.getProperty("stub.port")?.toIntOrNull() ?: 8080)}")
    Thread.currentThread().join()
}

/** One request: path parameters [p], the JSON body, the query, and the user of the Bearer token. */
class Ctx(val s: StubServer, val req: RecordedRequest, val p: Map<String, String>) {
    val body: JsonObject by lazy { runCatching { Json.parseToJsonElement(req.body.clone().readUtf8()).jsonObject }.getOrDefault(JsonObject(emptyMap())) }
    fun q(name: String): String? = req.requestUrl?.queryParameter(name)?.trim()?.takeIf { it.isNotEmpty() }
    fun str(key: String): String = body.need(key)
    /** 401 when the token is missing, unknown or expired. */
    val me: Rec by lazy { s.userOfToken(req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()) }

    /** `?page&pageSize`, 1-based; with [tail] page 1 is the end of the list (the newest messages). */
    fun page(items: List<Any?>, defaultSize: Int = 20, tail: Boolean = false): Rec {
        val page = q("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = q("pageSize")?.toIntOrNull()?.coerceIn(1, 200) ?: defaultSize
        val list = if (tail) items.dropLast((page - 1) * size).takeLast(size) else items.drop((page - 1) * size).take(size)
        return rec("list" to list, "total" to items.size, "page" to page, "pageSize" to size)
    }
}

class StubServer(val seed: JsonObject) {
    companion object {
        const val SEED_FILE = "stubs/server/seed.json"
        fun loadSeed(path: String = SEED_FILE): JsonObject = Json.parseToJsonElement(File(path).readText()).jsonObject
    }

    private class Route(val method: String, val parts: List<String>, val handler: Ctx.() -> Any?)
    private val routes = mutableListOf<Route>()
    private val mws = MockWebServer()
    lateinit var origin: String
        private set

    // State, all guarded by this object's monitor; conversations are keyed "p:<pendingId>" or "g:<groupId>".
    class Tok(val userId: String, var expiresAt: Long)
    val users = LinkedHashMap<String, Rec>()
    val access = HashMap<String, Tok>()
    val refresh = HashMap<String, Tok>()
    val smsCodes = HashMap<String, Pair<String, Long>>()
    val wechatCodes = HashMap<String, String>()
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
    /** callId -> the party of a 1:1 call the operator plays (it placed or answered the call); the stand-in answers its media. */
    val operatorCalls = HashMap<String, String>()
    /** (callId, userId) of the group-call members the operator plays; the stand-in offers and answers their media. */
    val operatorMembers = HashSet<Pair<String, String>>()
    private val uploads = HashMap<String, Pair<String, ByteArray>>()
    private val conns = mutableSetOf<Conn>()
    private var counter = 1000L
    private var seq = 0L

    init {
        authRoutes()
        clientRoutes()
        callRoutes()
        operatorRoutes()
        seed.o("files")?.forEach { (path, b64) -> uploads[path] = (URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream") to Base64.getDecoder().decode(b64.str()) }
        for ((list, id, into) in listOf(Triple("users", "userId", users), Triple("projects", "projectId", projects),
                Triple("groups", "groupId", groups), Triple("pendings", "pendingId", pendings), Triple("payments", "paymentOrderId", payments))) {
            seed.a(list).forEach { val r = it.toRec(); into[r.s(id)!!] = r }
        }
        projects.values.forEach { p -> reports[p.s("projectId")!!] = p.remove("reports")!!.jsonArray.map { it.toRec() }.toMutableList() }
        pendings.values.forEach { p ->
            p.remove("messages")?.jsonArray?.forEach { m -> post("p:" + p.s("pendingId"), user(m.jsonObject.s("authorId")), m.jsonObject.o("content")!!, null, null) }
        }
    }

    fun start(port: Int = 0): String {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        mws.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                mws.takeRequest(0, TimeUnit.MILLISECONDS) // MockWebServer keeps every request for tests; let them go
                return synchronized(this@StubServer) { handle(request) }
            }
        }
        mws.start(InetAddress.getByName("127.0.0.1"), port)
        origin = "http://127.0.0.1:${mws.port}"
        return origin
    }

    fun close() = mws.shutdown()

    @Synchronized fun lastSmsCode(phone: String): String? = smsCodes[phone]?.first

    /** Only tests settle an order: the payment stand-in never does. */
    @Synchronized fun markPaid(paymentOrderId: String) {
        val o = payments[paymentOrderId] ?: notFound("订单")
        o["status"] = "paid"; o["paidAt"] = now(); o["providerTradeNo"] = newId("T")
        o.s("pendingId")?.let { pendings[it]?.set("status", "paid") }
    }

    @Synchronized fun expireTokens(userId: String?, refreshToo: Boolean) {
        (access.values + if (refreshToo) refresh.values else emptyList()).filter { userId == null || it.userId == userId }.forEach { it.expiresAt = 0 }
    }

    internal fun on(method: String, pattern: String, handler: Ctx.() -> Any?) { routes += Route(method, "api/v1/$pattern".split('/'), handler) }

    internal fun op(pattern: String, handler: Ctx.() -> Any?) { routes += Route("POST", "stub/$pattern".split('/'), handler) }

    private fun handle(req: RecordedRequest): MockResponse {
        val segs = req.requestUrl?.pathSegments.orEmpty()
        return try {
            when {
                segs == listOf("ws") -> MockResponse().withWebSocketUpgrade(Conn())
                segs[0] == "uploads" && req.method == "GET" -> {
                    val (mime, bytes) = uploads[segs.joinToString("/")] ?: notFound("文件")
                    MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(bytes))
                }
                // payUrl and qrCodeUrl lead here
                segs[0] == "stub" && req.method == "GET" -> MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody("后端替身：这里没有支付或实名渠道。")
                else -> {
                    for (r in routes) {
                        if (r.method != req.method || r.parts.size != segs.size) continue
                        val p = HashMap<String, String>()
                        if (r.parts.indices.all { i -> r.parts[i].startsWith(":").also { if (it) p[r.parts[i].drop(1)] = segs[i] } || r.parts[i] == segs[i] }) {
                            return reply(200, rec("code" to 0, "message" to "ok", "data" to r.handler(Ctx(this, req, p))))
                        }
                    }
                    notFound("接口")
                }
            }
        } catch (e: Exception) {
            val f = e as? Fail ?: Fail(500, e.toString()).also { e.printStackTrace() }
            reply(f.status, rec("code" to f.code, "message" to f.message))
        }
    }

    private fun reply(status: Int, body: Rec) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(JsonObject(body).toString())

    fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    fun later(seconds: Long): String = Instant.parse(now()).plusSeconds(seconds).toString()
    fun newId(prefix: String) = prefix + (++counter)
    fun token(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "")
    fun user(id: String?): Rec = users[id] ?: notFound("用户")

    fun userOfToken(token: String?): Rec {
        val t = access[token]
        val u = users[t?.userId]
        if (t == null || t.expiresAt < System.currentTimeMillis() || u == null || u.s("deletedAt") != null) throw Fail(401, "登录已失效")
        return u
    }

    /** The multipart part `file`, kept in memory and served back at the returned url. */
    fun upload(ctx: Ctx): Rec {
        val boundary = ctx.req.getHeader("Content-Type")?.toMediaType()?.parameter("boundary") ?: throw Fail(400, "需要 multipart/form-data")
        MultipartReader(ctx.req.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (!disposition.contains("name=\"file\"")) continue
                val name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty().replace(Regex("[^A-Za-z0-9._-]"), "_")
                val path = "uploads/${newId("f")}/${name.ifBlank { "file" }}"
                uploads[path] = (part.headers["Content-Type"] ?: "application/octet-stream") to part.body.readByteArray()
                return rec("url" to "/$path")
            }
        }
        throw Fail(422, "缺少参数 file")
    }

    fun members(key: String): List<String> = when (key[0]) {
        'p' -> pendings[key.drop(2)]?.let { listOfNotNull(it.s("clientId"), it.s("csId")) }
        else -> groups[key.drop(2)]?.a("memberIds")?.map { it.str() }
    } ?: notFound("会话")

    fun conv(key: String, userId: String): MutableList<Rec> {
        if (userId !in members(key)) throw Fail(403, "不在该会话中")
        if (pendings[key.drop(2)]?.status == "cancelled" && key[0] == 'p') throw Fail(403, "会话已结束")
        return messages.getOrPut(key) { mutableListOf() }
    }

    private fun convField(key: String) = (if (key[0] == 'p') "pendingId" else "groupId") to key.drop(2)

    /** Stores a message and broadcasts it as `message_broadcast` to every member, the author included. */
    fun post(key: String, author: Rec, content: JsonObject, clientMsgId: String?, replyTo: String?, extra: Rec = rec()): Rec {
        val list = conv(key, author.uid)
        val id = newId("m")
        val target = list.firstOrNull { replyTo != null && it.s("messageId") == replyTo }
        val m = rec("messageId" to id, "id" to id, "seq" to ++seq, "clientMsgId" to clientMsgId, convField(key),
            "authorId" to author.uid, "authorName" to author.s("name"), "authorRole" to author.s("role"), "authorAvatar" to author.s("avatar"),
            "role" to if (author.s("role") == "client") "user" else author.s("role"), "content" to content, "createdAt" to now(),
            "timestamp" to System.currentTimeMillis(), "replyTo" to replyTo,
            "reply" to target?.let {
                val c = it.o("content")!!
                rec("messageId" to it.s("messageId"), "authorId" to it.s("authorId"), "authorName" to it.s("authorName"),
                    "authorRole" to it.s("authorRole"), "kind" to c.s("kind"), "text" to c.s("text"), "src" to c.s("src"))
            })
        m.putAll(extra)
        list += m
        pendings[key.drop(2)]?.takeIf { key[0] == 'p' }?.set("updatedAt", now())
        members(key).forEach { push(it, "message_broadcast", m) }
        return m
    }

    private fun message(key: String, userId: String, messageId: String) = conv(key, userId).firstOrNull { it.s("messageId") == messageId } ?: notFound("消息")

    fun recall(key: String, messageId: String, userId: String): Rec {
        val m = message(key, userId, messageId)
        if (m.s("authorId") != userId) throw Fail(403, "只能撤回自己的消息")
        m["content"] = rec("kind" to "recalled"); m["recalled"] = true
        val note = rec("messageId" to messageId, "clientMsgId" to m.s("clientMsgId"), "seq" to m["seq"], convField(key))
        members(key).forEach { push(it, "message_recalled", note) }
        return note
    }

    fun markRead(key: String, userId: String, messageId: String) {
        readMarks["$key|$userId"] = maxOf(readMarks["$key|$userId"] ?: 0, message(key, userId, messageId).s("seq")!!.toLong())
    }

    fun unread(key: String, userId: String): Int =
        messages[key].orEmpty().count { it.s("seq")!!.toLong() > (readMarks["$key|$userId"] ?: 0) && it.s("authorId") != userId && it.b("recalled") != true }

    /** A conversation's messages; the cursors before/after take a messageId or a seq. */
    fun history(ctx: Ctx, key: String): Rec {
        fun cursor(v: String?) = v?.let { c -> messages[key].orEmpty().firstOrNull { it.s("messageId") == c }?.s("seq")?.toLong() ?: c.toLongOrNull() }
        val before = cursor(ctx.q("before")) ?: Long.MAX_VALUE
        val after = cursor(ctx.q("after"))
        return ctx.page(conv(key, ctx.me.uid).filter { it.s("seq")!!.toLong() in (after ?: 0) + 1 until before }, 30, tail = after == null)
    }

    fun callRecord(ctx: Ctx, key: String): Rec {
        ctx.str("callType"); ctx.str("status")
        val dur = ctx.body.s("durationSec")?.toIntOrNull() ?: 0
        val text = if (dur > 0) "通话时长 %02d:%02d".format(dur / 60, dur % 60) else "未接通"
        return post(key, ctx.me, JsonObject(ctx.body.copy("kind" to "call", "text" to text)), ctx.body.s("clientMsgId"), null)
    }

    fun push(userId: String, type: String, payload: Any?) = conns.filter { it.userId == userId }.forEach { it.send(type, payload) }

    private inner class Conn : WebSocketListener() {
        var ws: WebSocket? = null
        var userId: String? = null

        fun send(type: String, payload: Any?) = ws?.send(JsonObject(rec("type" to type, "payload" to payload)).toString())

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@StubServer) { ws = webSocket; conns += this; Unit }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(this@StubServer) { conns -= this; Unit }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(this@StubServer) { conns -= this; Unit }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(this@StubServer) {
            val frame = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            val p = frame.o("payload") ?: JsonObject(emptyMap())
            try {
                val uid by lazy { userId ?: throw Fail(401, "未认证") }
                val key by lazy { p.s("pendingId")?.let { "p:$it" } ?: "g:" + p.need("groupId") }
                when (val type = frame.s("type")) {
                    "auth" -> { userId = userOfToken(p.s("token")).uid; send("auth_ok", rec("userId" to userId)) }
                    "ping" -> send("pong", null)
                    "message" -> {
                        val c = p.o("content")?.takeIf { it.s("kind") != null } ?: throw Fail(422, "缺少参数 content")
                        val cmid = p.s("clientMsgId")
                        // a resent frame (same clientMsgId) is acked again, not stored twice
                        val m = conv(key, uid).firstOrNull { cmid != null && it.s("clientMsgId") == cmid } ?: post(key, user(uid), c, cmid, p.s("replyTo"))
                        send("ack", rec("clientMsgId" to cmid, "messageId" to m.s("messageId"), "timestamp" to m["timestamp"], "seq" to m["seq"]))
                    }
                    "recall" -> {
                        recall(key, p.need("messageId"), uid)
                        send("ack", rec("clientMsgId" to p.s("clientMsgId"), "messageId" to p.s("messageId"), "recalled" to true))
                    }
                    "pending_read" -> markRead(key, uid, p.need("lastReadMessageId"))
                    "webrtc" -> relaySignal(uid, p)
                    else -> throw Fail(400, "未知帧 $type")
                }
            } catch (e: Exception) {
                val f = e as? Fail ?: Fail(500, e.toString()).also { e.printStackTrace() }
                send("error", rec("code" to f.code, "message" to f.message, "clientMsgId" to p.s("clientMsgId")))
            }
        }
    }
}
