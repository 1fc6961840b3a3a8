/*
 * Uploads a picked avatar in two server steps: readAvatarImage loads the bytes, uploadFile stores
 * them, and the returned URL is then written to the profile with updateProfile. Only after both
 * succeed do applyProfile and onBack run. Throughout, uploading, error and hint track progress for
 * the UI.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.data.AuthException
import com.evvofen.lovekaifa.data.ClientProfile
import com.evvofen.lovekaifa.data.ClientRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** 上传头像：先上传图片并更新资料中的头像地址，成功后再更新界面 */
internal suspend fun uploadAvatar(
    clientRepository: ClientRepository,
    onBack: () -> Unit,
    uploading: MutableState<Boolean>,
    error: MutableState<String?>,
    hint: MutableState<String?>,
    context: Context,
    uri: Uri,
    onProfileUpdated: ((ClientProfile) -> Unit)?,
    profile: MutableState<ClientProfile?>,
    name: MutableState<String>,
    avatarUrl: MutableState<String?>,
) {
    uploading.value = true
    error.value = null
    hint.value = null
    try {
        val (bytes, contentType, fileName) = readAvatarImage(context, uri)
        val upload = clientRepository.uploadFile(bytes, fileName, contentType)
        // A blank or whitespace-only URL counts as a failure, so the profile is never updated with
        // an empty avatar address.
        val url = upload.url.ifBlank {
            throw AuthException("上传成功但未返回地址")
        }
        val profileResponse = clientRepository.updateProfile(avatar = url)
        applyProfile(onProfileUpdated, profile, name, avatarUrl, profileResponse)
        delay(280)
        onBack()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = (e as? AuthException)?.message ?: e.message ?: "头像上传失败"
    } finally {
        uploading.value = false
    }
}
