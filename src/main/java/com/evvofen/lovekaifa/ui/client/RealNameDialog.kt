package com.evvofen.lovekaifa.ui.client

import com.evvofen.lovekaifa.data.AuthException
import com.evvofen.lovekaifa.data.ClientRepository

import java.util.Locale

/**
 * Reports progress only through the setters, so the caller owns all dialog state.
 */
private suspend fun submitRealName(
    repository: ClientRepository,
    realName: String,
    idNumber: String,
    onVerified: () -> Unit,
    setSubmitting: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setStage: (RealNameStage) -> Unit,
    setRequestId: (String) -> Unit,
    setQrCodeUrl: (String) -> Unit,
    setExpiresAt: (String) -> Unit,
) {
    setSubmitting(true)
    setError(null)
    try {
        val normalizedRealName = realName.trim()
        // Locale.ROOT keeps uppercasing the same whatever the device locale is.
        val normalizedIdNumber = idNumber.trim().uppercase(Locale.ROOT)
        val response = repository.submitRealName(
            realName = normalizedRealName,
            idNumber = normalizedIdNumber,
        )
        // Any status other than "verified" is treated as needing a QR scan.
        if (response.status == "verified") {
            setStage(RealNameStage.Success)
            onVerified()
            return
        }
        // Missing response fields become empty strings, so the setters never receive null.
        setRequestId(response.requestId.orEmpty())
        setQrCodeUrl(response.qrCodeUrl.orEmpty())
        setExpiresAt(response.expiresAt.orEmpty())
        setStage(RealNameStage.Scan)
    } catch (throwable: Exception) {
        // Falls back to the generic message when the exception has no message.
        setError((throwable as? AuthException)?.message ?: throwable.message ?: "实名认证提交失败")
    } finally {
        // Also runs on the early verified return, so submitting is always cleared.
        setSubmitting(false)
    }
}
