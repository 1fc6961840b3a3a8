package stubserver

/** auth/{role}/..., auth/wechat/..., legal documents and app versions: no token needed except where noted. */
internal fun StubServer.authRoutes() {
    val ttlSeconds = seedData.s("tokenTtlSeconds")?.toLong() ?: 7200

    fun issue(u: Rec): Rec {
        val a = token("at_")
        val r = token("rt_")
        access[a] = StubServer.Tok(u.s("userId")!!, System.currentTimeMillis() + ttlSeconds * 1000)
        refresh[r] = StubServer.Tok(u.s("userId")!!, System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
        return rec("accessToken" to a, "refreshToken" to r, "expiresIn" to ttlSeconds)
    }

    fun session(u: Rec) = issue(u).copy("userId" to u.s("userId"), "name" to u.s("name"), "phone" to u.s("phone"))

    fun role(ctx: Ctx) = ctx.p["role"].takeIf { it == "client" || it == "developer" } ?: throw Fail(404, "未知角色")

    fun byPhone(phone: String, role: String) = users.values.firstOrNull { it.s("phone") == phone && it.s("role") == role && it.s("deletedAt") == null }

    /** Signs a phone in; a client phone seen for the first time registers a new client. */
    fun account(phone: String, role: String): Pair<Rec, Boolean> {
        byPhone(phone, role)?.let { return it to false }
        if (role != "client") throw Fail(403, "该手机号未注册开发者账号")
        val id = newId("u")
        val u = rec("userId" to id, "role" to "client", "name" to "用户" + phone.takeLast(4), "phone" to phone,
            "avatar" to "", "creditScore" to 100, "realNameVerified" to false, "registeredAt" to now())
        users[id] = u
        return u to true
    }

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

    on("POST", "auth/:role/sms/send-code") { role(this); sendCode(str("phone"), body.s("scene") ?: "login") }

    on("POST", "auth/:role/sms/login") {
        val phone = str("phone")
        checkCode(phone, str("code"))
        session(account(phone, role(this)).first)
    }

    on("GET", "auth/:role/password-login") { role(this); rec("enabled" to true) }

    on("POST", "auth/:role/password/login") {
        val account = str("account")
        val u = users.values.firstOrNull { (it.s("phone") == account || it.s("userId") == account) && it.s("role") == role(this) && it.s("deletedAt") == null }
        if (u == null || u.s("password") == null || u.s("password") != body.s("password")) throw Fail(401, "账号或密码错误")
        session(u)
    }

    on("POST", "auth/:role/reset-password") {
        val phone = str("phone")
        val u = byPhone(phone, role(this)) ?: throw Fail(404, "该手机号未注册")
        val pw = password(str("newPassword"))
        checkCode(phone, str("code"))
        u["password"] = pw
        expireTokens(u.s("userId"), refreshToo = true)
        null
    }

    on("PUT", "auth/:role/password") {
        val u = me
        val old = u.s("password")
        if (old != null && old != body.s("oldPassword")) throw Fail(400, "原密码错误")
        u["password"] = password(str("newPassword"))
        null
    }

    on("POST", "auth/:role/delete-account") {
        val u = me
        val id = u.s("userId")
        if (body.b("confirm") == false) throw Fail(422, "请确认注销操作")
        if (payments.values.any { it.s("userId") == id && it.s("status") == "unpaid" } ||
            projects.values.any { it.s("clientId") == id && it.s("status") != "completed" }) throw Fail(409, "当前有未完成的业务，请处理后再注销")
        u["deletedAt"] = now()
        u["deleteReason"] = body.s("reason")
        expireTokens(id, refreshToo = true)
        rec("userId" to id, "deletedAt" to u.s("deletedAt"))
    }

    on("POST", "auth/:role/refresh-token") {
        val t = refresh.remove(str("refreshToken"))
        val u = t?.let { users[it.userId] }
        if (t == null || t.expiresAt < System.currentTimeMillis() || u == null || u.s("deletedAt") != null) throw Fail(401, "登录已失效")
        issue(u)
    }

    on("POST", "auth/:role/phone/one-click-login") {
        val phone = oneClickTokens.remove(str("accessToken")) ?: throw Fail(401, "一键登录凭证无效")
        session(account(phone, role(this)).first)
    }

    on("POST", "auth/wechat/login") {
        val wx = wechatCodes.remove(str("code")) ?: throw Fail(400, "微信授权码无效")
        val bound = users.values.firstOrNull { it.s("wechatOpenId") == wx.s("openId") && it.s("deletedAt") == null }
        if (bound != null) return@on session(bound).copy("needBindPhone" to false, "phoneVerified" to true, "accountCreated" to false)
        val ticket = token("bt_")
        bindTickets[ticket] = wx.copy("role" to (body.s("role") ?: "client"), "expiresAt" to System.currentTimeMillis() + 600_000)
        rec("needBindPhone" to true, "bindTicket" to ticket, "expiresIn" to 600, "wechat" to rec("nickname" to wx.s("nickname"), "avatar" to ""))
    }

    fun ticket(ctx: Ctx): Rec = bindTickets[ctx.str("bindTicket")]?.takeIf { it.s("expiresAt")!!.toLong() > System.currentTimeMillis() }
        ?: throw Fail(400, "绑定凭证无效或已过期")

    on("POST", "auth/wechat/bind-phone/send-code") { ticket(this); sendCode(str("phone"), "wechat_bind") }

    on("POST", "auth/wechat/bind-phone") {
        val t = ticket(this)
        val phone = str("phone")
        checkCode(phone, str("code"))
        val (u, created) = account(phone, t.s("role")!!)
        bindTickets.remove(str("bindTicket"))
        u["wechatOpenId"] = t.s("openId")
        session(u).copy("needBindPhone" to false, "phoneVerified" to true, "accountCreated" to created)
    }

    on("GET", "legal-documents/:type") {
        seedData.o("legal")?.o(p["type"]!!) ?: throw Fail(404, "文档不存在")
    }

    on("GET", "app-versions/latest") {
        val v = seedData.o("appVersions")?.o(q("tag") ?: "android") ?: throw Fail(404, "没有该渠道的版本")
        val current = q("currentVersionCode")?.toIntOrNull() ?: 0
        val newer = v.s("versionCode")!!.toInt() > current
        v.copy("packageUrl" to origin + v.s("packageUrl"), "hasUpdate" to newer, "needForceUpdate" to (newer && v.b("forceUpdate") == true))
    }
}
