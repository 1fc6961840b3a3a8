/*
 * Saves a new nickname through the repository while driving the saving, error and hint states,
 * then hands the response to applyProfile and leaves the screen through onBack.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.data.AuthException
import com.evvofen.lovekaifa.data.ClientProfile
import com.evvofen.lovekaifa.data.ClientRepository
import kotlinx.coroutines.delay

/** 保存昵称（头像上传成功后立即落库） */
internal suspend fun saveProfile(
    clientRepository: ClientRepository,
    next: String,
    onBack: () -> Unit,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    hint: MutableState<String?>,
    onProfileUpdated: ((ClientProfile) -> Unit)?,
    profile: MutableState<ClientProfile?>,
    name: MutableState<String>,
    avatarUrl: MutableState<String?>,
) {
    saving.value = true
    error.value = null
    hint.value = null
    try {
        val profileResponse = clientRepository.updateProfile(next)
        applyProfile(onProfileUpdated, profile, name, avatarUrl, profileResponse)
        delay(280)
        onBack()
    } catch (e: Exception) {
        // On failure the screen stays open and shows the exception message, or a fixed fallback
        // text when the message is null; finally clears saving on every path.
        error.value = (e as? AuthException)?.message ?: e.message ?: "保存失败"
    } finally {
        saving.value = false
    }
}
