/*
 * Reads each picked image via the content resolver, uploads it through the repository and appends
 * the returned URL to the shared evidence list, with the uploading flag set for the duration of
 * the work. The first error stops the loop but keeps any URLs already added.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evvofen.lovekaifa.data.AuthException
import com.evvofen.lovekaifa.data.ClientRepository

/**
 * 将用户选择的图片 [Uri] 上传为证据图 URL，去重追加到 [evidence]，总张数不超过 9。
 * 上传过程中写 [uploading]；失败写 [formError] 并提前结束。
 */
internal suspend fun uploadRefundEvidence(
    evidence: SnapshotStateList<String>,
    uris: List<Uri>,
    context: Context,
    repository: ClientRepository,
    uploading: MutableState<Boolean>,
    formError: MutableState<String?>,
) {
    uploading.value = true
    formError.value = null
    try {
        // With 7 images already held and 4 picked, only the first 2 are uploaded; the extra picks
        // are dropped without an error.
        val remain = (9 - evidence.size).coerceAtLeast(0)
        for (uri in uris.take(remain)) {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw AuthException("无法读取所选图片")
            // 10 × 1024 × 1024 = 10,485,760 bytes.
            if (bytes.size > 10 * 1024 * 1024) {
                throw AuthException("单张证据图不能超过 10MB")
            }
            val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
            val fileName = uri.lastPathSegment?.substringAfterLast('/') ?: "evidence.jpg"
            val uploaded = repository.uploadFile(
                bytes = bytes,
                fileName = fileName,
                mime = mime,
            )
            val url = uploaded.url.trim()
            // A blank URL, or one already in the list, is not added.
            if (url.isNotBlank() && !evidence.contains(url)) {
                evidence += url
            }
        }
    } catch (error: Exception) {
        formError.value = (error as? AuthException)?.message ?: error.message ?: "证据图片上传失败"
    } finally {
        uploading.value = false
    }
}
