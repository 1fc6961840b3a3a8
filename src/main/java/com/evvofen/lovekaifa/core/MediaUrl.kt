/*
 * Turns raw media references (upload or static paths, protocol-relative or absolute URLs, local
 * content or file URIs) into absolute URLs, and optionally into thumbnail URLs. resolve calls
 * resolveAbsolute, which prefixes the right origin, drops presigned query parameters and moves
 * uploads paths onto the media host. withOssImageProcess then moves the host toward the OSS origin
 * and appends a resize and quality parameter. Origins are read through AppConfig.rebase on every
 * call and are not cached. resolveAvatar falls back to role-based local drawables when a source is
 * empty or cannot be resolved.
 */
package com.evvofen.lovekaifa.core

import android.net.Uri
import com.evvofen.lovekaifa.R
import java.util.Locale

/**
 * 媒体 URL 清洗与缩略图派生。
 * 原图仍走 OSS 公网直链；列表/消息气泡优先走 oss-process 缩略图。
 */
object MediaUrl {

    /**
     * Lowercase query keys of presigned OSS and S3-style URLs; each actual name is lowercased with
     * Locale.ROOT before lookup, so entries must stay lowercase.
     */
    private val NOISE_QUERY_KEYS = setOf(
        "ossaccesskeyid",
        "signature",
        "expires",
        "security-token",
        "x-oss-signature",
        "x-oss-signature-version",
        "x-oss-credential",
        "",
        "x-oss-expires",
        "x-oss-security-token",
        "x-oss-access-key-id",
        "x-amz-algorithm",
        "x-amz-credential",
        "",
        "x-amz-expires",
        "x-amz-signature",
        "x-amz-security-token",
        "x-amz-signedheaders",
    )

    /**
     * Selects the target width and quality in resolve; Original skips image processing.
     */
    enum class ImageVariant {
        Original,
        List,
        Chat,
        Avatar,
        Thumb,
    }

    private fun apiOrigin(): String {
        val raw = AppConfig.rebase("https://back.media-app.example/api/v1").trim().trimEnd()
        return raw
            .removeSuffix("/api/v1")
            .removeSuffix("/api")
            .trimEnd()
            .ifEmpty { raw }
    }

    /** 上传内容下载 origin：优先官方 OSS 直链，其次 API 域名 /uploads/。 */
    fun mediaOrigin(): String {
        // runCatching turns a failing rebase into an empty string, which falls through to the API
        // origin.
        val cdn = runCatching { AppConfig.rebase("https://oss.media-app.example") }.getOrDefault("").trim().trimEnd()
        if (cdn.isNotEmpty()) return cdn
        return apiOrigin()
    }

    /** OSS Bucket 根域名，用于 oss-process 缩略参数。 */
    fun ossOrigin(): String =
        runCatching { AppConfig.rebase("https://media-app-bucket.oss.example") }.getOrDefault("").trim().trimEnd()

    /**
     * Returns null only when resolveAbsolute does, i.e. for a blank source; e.g. List gives width
     * 480 at quality 70.
     */
    fun resolve(source: String?, variant: ImageVariant = ImageVariant.Original): String? {
        val absolute = resolveAbsolute(source) ?: return null
        if (variant == ImageVariant.Original) return absolute
        // Local URIs are returned unchanged; only remote URLs get an oss-process query.
        if (isLocalUri(absolute)) return absolute
        return when (variant) {
            ImageVariant.List -> withOssImageProcess(absolute, 480, 70)
            ImageVariant.Chat -> withOssImageProcess(absolute, 400, 72)
            ImageVariant.Avatar -> withOssImageProcess(absolute, 200, 80)
            ImageVariant.Thumb -> withOssImageProcess(absolute, 240, 70)
            ImageVariant.Original -> absolute
        }
    }

    fun resolveAbsolute(source: String?): String? {
        var s = source?.trim().orEmpty()
        if (s.isEmpty()) return null
        if (isLocalUri(s)) return s
        if (!s.startsWith("https://", true) && !s.startsWith("http://", true)) {
            if (s.startsWith("//")) s = "https:$s"
            else if (s.startsWith("/uploads/") || s.startsWith("uploads/")) {
                val path = s.removePrefix("/")
                val withPrefix = if (path.startsWith("uploads/")) path else "uploads/$path"
                s = "${mediaOrigin()}/$withPrefix"
            } else if (s.startsWith("/static/") || s.startsWith("static/")) {
                s = "${apiOrigin()}/${s.removePrefix("/")}"
            } else if (s.startsWith("/")) {
                s = "${apiOrigin()}$s"
            }
        }
        // Presigned parameters are dropped so the plain public link is used, then uploads paths
        // are moved to the media host.
        s = stripExpiredOssSignature(s)
        s = normalizeHost(s, toCdn = true)
        return s
    }

    /**
     * Case-insensitive; null or blank input gives false.
     */
    fun isLocalUri(source: String?): Boolean {
        val s = source?.trim().orEmpty()
        return s.startsWith("content://", true) || s.startsWith("file://", true)
    }

    /**
     * Returns the input unchanged when it cannot be parsed, lacks a scheme or host, has no query
     * or has no listed key. Otherwise it rebuilds the query, keeping every other name with all its
     * repeated values; values are decoded by getQueryParameters and re-encoded by
     * appendQueryParameter.
     */
    fun stripExpiredOssSignature(url: String): String {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return url
        if (uri.scheme.isNullOrBlank() || uri.host.isNullOrBlank()) return url
        val names = uri.queryParameterNames
        if (names.isEmpty()) return url
        val hasNoise = names.any { it.lowercase(Locale.ROOT) in NOISE_QUERY_KEYS }
        if (!hasNoise) return url
        val builder = uri.buildUpon().clearQuery()
        for (name in names) {
            if (name.lowercase(Locale.ROOT) in NOISE_QUERY_KEYS) continue
            for (value in uri.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value)
            }
        }
        return builder.build().toString()
    }

    /** uploads 路径下统一到 CDN 或 OSS 域名。 */
    fun normalizeHost(url: String, toCdn: Boolean): String {
        // Only URLs whose encoded path contains "uploads" are touched, and hosts are compared
        // lowercased. toCdn targets mediaOrigin; otherwise ossOrigin is used, falling back to
        // mediaOrigin when it is blank.
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return url
        val currentHost = uri.host?.lowercase().orEmpty()
        if (currentHost.isEmpty()) return url
        val path = uri.encodedPath.orEmpty()
        if (!path.contains("uploads")) return url
        val targetBase = if (toCdn) {
            mediaOrigin()
        } else {
            ossOrigin().ifBlank { mediaOrigin() }
        }
        val target = runCatching { Uri.parse(targetBase) }.getOrNull() ?: return url
        val targetHost = target.host?.lowercase().orEmpty()
        // With no target host, or when the URL is already on it, nothing changes.
        if (targetHost.isEmpty() || currentHost == targetHost) return url
        // 非阿里云域名时，只改写已知的自有域名
        if (!currentHost.endsWith(".aliyuncs.com")) {
            // A host counts as known when it equals the host of mediaOrigin, ossOrigin or
            // apiOrigin; a parse failure in any lookup simply counts as no match.
            val known = currentHost == runCatching { Uri.parse(mediaOrigin()).host?.lowercase() }.getOrNull() ||
                currentHost == runCatching { Uri.parse(ossOrigin()).host?.lowercase() }.getOrNull() ||
                currentHost == runCatching { Uri.parse(apiOrigin()).host?.lowercase() }.getOrNull()
            if (!known && !currentHost.contains("media-app") && !currentHost.contains("")) {
                return url
            }
        }
        // Only scheme and authority are replaced, and path, query and fragment are kept; the
        // scheme defaults to https and the authority to the bare host.
        return uri.buildUpon()
            .scheme(target.scheme ?: "https")
            .encodedAuthority(target.encodedAuthority ?: targetHost)
            .build()
            .toString()
    }

    /** 追加或替换阿里云 OSS 图片处理参数；非可处理图片原样返回。 */
    fun withOssImageProcess(
        url: String,
        width: Int,
        quality: Int = 70,
        format: String = "",
    ): String {
        // Non-positive width, local URIs and paths not judged processable are returned unchanged.
        if (width <= 0 || isLocalUri(url) || !looksLikeProcessableImage(url)) return url
        // Without a bucket origin, no processing parameter is added: any existing x-oss-process is
        // removed and the URL re-resolved, falling back to the input if that yields null.
        if (ossOrigin().isBlank()) return resolveAbsolute(stripOssProcessQuery(url)) ?: url
        // Existing processing is removed first so the new resize replaces it rather than stacking,
        // then the host is moved toward the OSS origin.
        val base = normalizeHost(stripOssProcessQuery(url), toCdn = false)
        val uri = runCatching { Uri.parse(base) }.getOrNull() ?: return url
        if (uri.getQueryParameter("x-oss-process") != null) return base
        // Clamped to width 40..4096 and quality 40..100, e.g. width 10000 and quality 30 give
        // "image/resize,w_4096/quality,q_40"; format "webp" at 480/70 gives
        // "image/resize,w_480/format,webp/quality,q_70".
        val safeWidth = width.coerceIn(40, 4096)
        val safeQuality = quality.coerceIn(40, 100)
        val process = buildString {
            append("image/resize,w_")
            append(safeWidth)
            if (format.isNotBlank()) {
                append("/format,")
                append(format)
            }
            append("/quality,q_")
            append(safeQuality)
        }
        // Everything from the first '?' on is dropped, so the result carries only x-oss-process,
        // and the process string is not URL-encoded.
        return "${base.substringBefore('?')}?" + "x-oss-process=$process"
    }

    /**
     * Detection looks up the exact name, but removal ignores case, so a differently cased key
     * alone does not trigger a rebuild.
     */
    private fun stripOssProcessQuery(url: String): String {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return url
        if (uri.getQueryParameter("x-oss-process") == null) return url
        val builder = uri.buildUpon().clearQuery()
        for (name in uri.queryParameterNames) {
            if (name.equals("x-oss-process", true)) continue
            for (value in uri.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value)
            }
        }
        return builder.build().toString()
    }

    private fun looksLikeProcessableImage(url: String): Boolean {
        // Uses the decoded, lowercased path; an unparsable or empty path counts as not
        // processable.
        val path = runCatching { Uri.parse(url).path }.getOrNull()?.lowercase().orEmpty()
        if (path.isEmpty()) return false
        if (path.endsWith("") || path.endsWith("") ||
            path.endsWith("") || path.endsWith("") ||
            path.endsWith(".avi") || path.endsWith(".mkv") ||
            path.endsWith(".svg") || path.endsWith(".pdf") ||
            path.endsWith(".zip")
        ) return false
        if (path.contains("/uploads/") || path.startsWith("uploads/")) return true
        return path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg") ||
            path.endsWith("") || path.endsWith(".gif") || path.endsWith(".bmp") ||
            path.endsWith(".heic")
    }

    /** 是否后端默认头像（未上传） */
    fun isBackendDefaultAvatar(source: String?): Boolean {
        // Null never matches; the regex takes an optional leading directory, a fixed role list and
        // a trailing query or fragment, ignoring case, e.g. "/static/avatars/default-user.png?v=2"
        // matches.
        val path = source.orEmpty()
        return path.contains(
            Regex("""(?:^|/)static/avatars/default-(admin|client|cs|dev|developer|user)\.png(?:[?#].*)?$""", RegexOption.IGNORE_CASE),
        )
    }

    /**
     * Role is trimmed and lowercased; null or any unlisted role, "user" included, maps to the
     * client drawable.
     */
    fun defaultAvatarRes(role: String?): Int = when (role?.trim()?.lowercase()) {
        "admin", "support", "customer_service", "customer-service", "cs", "assistant" -> R.drawable.default_avatar_cs
        "developer", "dev", "programmer" -> R.drawable.default_avatar_developer
        else -> R.drawable.default_avatar_client
    }

    /**
     * 统一解析头像：为空→角色本地图；解析失败→角色本地图。
     */
    fun resolveAvatar(
        source: String?,
        role: String?,
        variant: ImageVariant = ImageVariant.Avatar,
    ): AvatarRef {
        // A blank source and a null or blank resolution both fall back to the role drawable;
        // otherwise the processed remote URL is wrapped.
        val raw = source?.trim().orEmpty()
        if (raw.isEmpty()) return AvatarRef.Local(defaultAvatarRes(role))
        val url = resolve(raw, variant)
        if (url.isNullOrBlank()) return AvatarRef.Local(defaultAvatarRes(role))
        return AvatarRef.Remote(url)
    }
}
