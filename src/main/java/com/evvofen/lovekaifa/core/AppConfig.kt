package com.evvofen.lovekaifa.core

/**
 * The one setting that points the app at another backend, such as the stand-in of stubs/server:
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
}
