package com.evvofen.lovekaifa

import com.evvofen.lovekaifa.core.AppConfig
import com.evvofen.lovekaifa.data.LoginRole
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.rules.ExternalResource
import stubserver.StubServer

/**
 * The stand-in backend for one test class (a @ClassRule): started before its tests with the app's
 * setting pointed at it, closed after them. The app builds its repositories per test, so the
 * setting is in place before each one.
 */
class StandIn(private val seed: () -> JsonObject = { StubServer.loadSeed() }) : ExternalResource() {
    lateinit var backend: StubServer

    override fun before() {
        backend = StubServer(seed())
        System.setProperty(AppConfig.BACKEND_PROPERTY, backend.start())
    }

    override fun after() {
        backend.close()
        System.clearProperty(AppConfig.BACKEND_PROPERTY)
    }

    /** Signs a client in afresh by SMS code (the stand-in takes "captcha-ok" as a passed captcha), as the login screen does. */
    fun signIn(app: LoveKaifaApp, phone: String = PHONE) = runBlocking {
        app.tokenStore.clear()
        app.authRepository.sendSmsCode(LoginRole.Client, phone, "captcha-ok")
        app.authRepository.smsLogin(LoginRole.Client, phone, backend.lastSmsCode(phone)!!)
        Unit
    }

    companion object {
        /** The seeded client. */
        const val PHONE = "13800000000"

        /** The seed without a newer app version, so that no update prompt covers the screen. */
        fun seedWithoutUpdate() = JsonObject(StubServer.loadSeed() - "appVersions")
    }
}
