/*
 * Lists the real-name dialog's stages: form, QR scan, then success.
 */
package com.evvofen.lovekaifa.ui.client

internal enum class RealNameStage {
    Form,
    Scan,
    Success,
}
