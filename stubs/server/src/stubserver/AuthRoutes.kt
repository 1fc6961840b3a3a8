// Part of the stand-in for the app's backend (StubServer.kt): its sign-in, account and app-version routes.
package stubserver

/** auth/{role}/..., auth/wechat/..., legal documents and app versions: no token needed except where noted. */
internal fun StubServer.authRoutes() {
    val ttl = seed.s("tokenTtlSeconds")?.toLong() ?: 7200

    fun issue(u: Rec): Rec {
        val a = token("at_")
        val r = token("rt_")
        access[a] = StubServer.Tok(u.uid, System.currentTimeMillis() + ttl * 1000)
        refresh[r] = StubServer.Tok(u.uid, System.currentTimeMillis() + 30L * 86400 * 1000)
        return rec("accessToken" to a, "refreshToken" to r, "expiresIn" to ttl)
    }
    fun session(u: Rec) = issue(u).copy("userId" to u.uid, "name" to u.s("name"), "phone" to u.s("phone"))
    fun Ctx.role() = p["role"]!!.takeIf { it == "client" || it == "developer" } ?: notFound("角色")
    fun live(u: Rec) = u.s("deletedAt") == null

    /** The account of a phone; a client phone seen for the first time registers a new client. */
    fun find(phone: String, role: String) = users.values.firstOrNull { it.s("phone") == phone && it.s("role") == role && live(it) }
    fun account(phone: String, role: String): Pair<Rec, Boolean> {
        find(phone, role)?.let { return it to false }
        if (role != "client") throw Fail(403, "该手机号未注册开发者账号")
        val u = rec("userId" to newId("u"), "role" to "client", "name" to "用户" + phone.takeLast(4), "phone" to phone, "avatar" to "",
            "creditScore" to 100, "registeredAt" to now())
        users[u.uid] = u
        return u to true
    }

    /** The SMS gateway stand-in: a fresh code per request, written to stdout. */
    fun sendCode(phone: String, scene: String): Rec {
        if (!Regex("1\\d{10}").matches(phone)) throw Fail(422, "手机号格式不正确")
        val code = (100000..999999).random().toString()
        smsCodes[phone] = code to System.currentTimeMillis() + 300_000
        println("[stand-in SMS] to $phone: code $code ($scene)")
        return rec("retryAfterSeconds" to 60, "expiresInSeconds" to 300)
    }
    fun checkCode(phone: String, code: String) {
        val sent = smsCodes[phone]
        if (sent == null || sent.first != code || sent.second < System.currentTimeMillis()) throw Fail(400, "验证码错误或已过期")
        smsCodes.remove(phone)
    }
    fun password(p: String) = p.also { if (it.length < 6) throw Fail(422, "密码至少 6 位") }

    // The captcha's result must come along (the captcha service is not had: any result passes).
    on("POST", "auth/:role/sms/send-code") {
        role()
        if (body.s("captchaVerifyParam").isNullOrBlank()) throw Fail(400, "请先完成人机验证", 1014)
        sendCode(str("phone"), body.s("scene") ?: "login")
    }
    on("POST", "auth/:role/sms/login") { checkCode(str("phone"), str("code")); session(account(str("phone"), role()).first) }
    on("GET", "auth/:role/password-login") { role(); rec("enabled" to true) }
    on("POST", "auth/:role/password/login") {
        val acc = str("account")
        val u = users.values.firstOrNull { (it.s("phone") == acc || it.uid == acc) && it.s("role") == role() && live(it) }
        if (u?.s("password") == null || u.s("password") != body.s("password")) throw Fail(401, "账号或密码错误")
        session(u)
    }
    on("POST", "auth/:role/reset-password") {
        val u = find(str("phone"), role()) ?: throw Fail(404, "该手机号未注册")
        val pw = password(str("newPassword"))
        checkCode(str("phone"), str("code"))
        u["password"] = pw
        expireTokens(u.uid, refreshToo = true)
        null
    }
    on("PUT", "auth/:role/password") {
        if (me.s("password") != null && me.s("password") != body.s("oldPassword")) throw Fail(400, "原密码错误")
        me["password"] = password(str("newPassword"))
        null
    }
    on("POST", "auth/:role/delete-account") {
        val id = me.uid
        if (body.b("confirm") == false) throw Fail(422, "请确认注销操作")
        if (payments.values.any { it.uid == id && it.status == "unpaid" } || projects.values.any { it.s("clientId") == id && it.status != "completed" }) {
            throw Fail(409, "当前有未完成的业务，请处理后再注销")
        }
        me["deletedAt"] = now(); me["deleteReason"] = body.s("reason")
        expireTokens(id, refreshToo = true)
        rec("userId" to id, "deletedAt" to me.s("deletedAt"))
    }
    on("POST", "auth/:role/refresh-token") {
        val t = refresh.remove(str("refreshToken"))
        val u = users[t?.userId]
        if (t == null || t.expiresAt < System.currentTimeMillis() || u == null || !live(u)) throw Fail(401, "登录已失效")
        issue(u)
    }
    on("POST", "auth/:role/phone/one-click-login") {
        session(account(oneClickTokens.remove(str("accessToken")) ?: throw Fail(401, "一键登录凭证无效"), role()).first)
    }

    // WeChat: a code from /stub/wechat-code signs in the account bound to its openId, or else hands out a ticket to bind a phone.
    on("POST", "auth/wechat/login") {
        val openId = wechatCodes.remove(str("code")) ?: throw Fail(400, "微信授权码无效")
        users.values.firstOrNull { it.s("wechatOpenId") == openId && live(it) }?.let { return@on session(it).copy("phoneVerified" to true, "accountCreated" to false) }
        val ticket = token("bt_")
        bindTickets[ticket] = rec("openId" to openId, "role" to (body.s("role") ?: "client"), "expiresAt" to System.currentTimeMillis() + 600_000)
        rec("needBindPhone" to true, "bindTicket" to ticket, "expiresIn" to 600, "wechat" to rec("nickname" to "微信用户" + openId.takeLast(4)))
    }
    fun Ctx.ticket(): Rec = bindTickets[str("bindTicket")]?.takeIf { it.s("expiresAt")!!.toLong() > System.currentTimeMillis() } ?: throw Fail(400, "绑定凭证无效或已过期")
    on("POST", "auth/wechat/bind-phone/send-code") { ticket(); sendCode(str("phone"), "wechat_bind") }
    on("POST", "auth/wechat/bind-phone") {
        val t = ticket()
        checkCode(str("phone"), str("code"))
        val (u, created) = account(str("phone"), t.s("role")!!)
        bindTickets.remove(str("bindTicket"))
        u["wechatOpenId"] = t.s("openId")
        session(u).copy("phoneVerified" to true, "accountCreated" to created)
    }

    on("GET", "legal-documents/:type") { seed.o("legal")?.o(p["type"]!!) ?: notFound("文档") }
    on("GET", "app-versions/latest") {
        val v = seed.o("appVersions")?.o(q("tag") ?: "android") ?: notFound("版本")
        val newer = v.s("versionCode")!!.toInt() > (q("currentVersionCode")?.toIntOrNull() ?: 0)
        v.copy("packageUrl" to origin + v.s("packageUrl"), "hasUpdate" to newer, "needForceUpdate" to (newer && v.b("forceUpdate") == true))
    }
}
