package com.evvofen.lovekaifa.core

/**
 * The app's settings. The one that points the app at another backend, such as the stand-in of stubs/server:
 * the system property `lovekaifa.backend`, an origin like `http://127.0.0.1:8080`. When it is set,
 * each built-in REST, websocket and media URL keeps its path and takes that origin (ws for http,
 * wss for https); when it is unset, the built-in URLs stand.
 */
object AppConfig {
    const val BACKEND_PROPERTY = "lovekaifa.backend"

    fun rebase(url: String): String {
        val origin = System.getProperty(BACKEND_PROPERTY)?.trim()?.trimEnd('/').orEmpty()
        if (!origin.contains("://")) return url
        val scheme = url.substringBefore("://", missingDelimiterValue = "")
        if (scheme.isEmpty()) return url
        val originScheme = origin.substringBefore("://")
        val newScheme = if (scheme.startsWith("ws")) originScheme.replace("http", "ws") else originScheme
        val path = url.substringAfter("://").let { rest -> rest.indexOf('/').let { if (it < 0) "" else rest.substring(it) } }
        return newScheme + "://" + origin.substringAfter("://") + path
    }

    /** The WeChat OpenSDK AppID: the system property `lovekaifa.wechatAppId`, else the built-in one. */
    fun wechatAppId(): String = System.getProperty("lovekaifa.wechatAppId") ?: "YOUR_WECHAT_APP_ID"

    /**
     * The Aliyun captcha's scene id and identity prefix, read by the captcha host, the captcha
     * dialog and the WeChat bind-phone dialog: the system properties `lovekaifa.captchaSceneId` and
     * `lovekaifa.captchaPrefix`, else the built-in ones. A blank one turns the captcha off.
     */
    fun captchaSceneId(): String = System.getProperty("lovekaifa.captchaSceneId") ?: "YOUR_CAPTCHA_SCENE_ID"
    fun captchaPrefix(): String = System.getProperty("lovekaifa.captchaPrefix") ?: "YOUR_CAPTCHA_PREFIX"
    fun captchaEnabled(): Boolean = captchaSceneId().isNotBlank() && captchaPrefix().isNotBlank()
}
