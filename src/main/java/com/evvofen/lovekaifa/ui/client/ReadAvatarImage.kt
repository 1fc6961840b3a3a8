/*
 * Reads a picked image on the IO dispatcher and returns its bytes, MIME type and file name,
 * failing with AuthException if the Uri cannot be opened or the image exceeds 10 MB.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import android.net.Uri
import com.evvofen.lovekaifa.data.AuthException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 读取所选图片，返回（内容、MIME 类型、文件名） */
internal suspend fun readAvatarImage(
    context: Context,
    uri: Uri,
): Triple<ByteArray, String, String> =
    withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val bytes =
            resolver.openInputStream(uri)?.use { stream -> stream.readBytes() }
                ?: throw AuthException("无法读取所选图片")
        // 10 * 1024 * 1024 is 10485760 bytes, and the limit is checked only after the whole stream
        // is already in memory.
        if (bytes.size > 10 * 1024 * 1024) {
            throw AuthException("图片大小不能超过 10MB")
        }
        val contentType = resolver.getType(uri) ?: "image/jpeg"
        val ext =
            when {
                // Matching is by substring, so "image/png" gives avatar.png, while an unlisted
                // type such as "image/heic" gives avatar.jpg but is still returned as
                // "image/heic".
                contentType.contains("png") -> "png"
                contentType.contains("webp") -> "webp"
                contentType.contains("gif") -> "gif"
                else -> "jpg"
            }
        Triple(bytes, contentType, "avatar.$ext")
    }
