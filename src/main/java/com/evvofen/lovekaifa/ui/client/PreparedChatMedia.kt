/*
 * Holds a chat media file's bytes, mime type, file name and kind.
 */
package com.evvofen.lovekaifa.ui.client

internal data class PreparedChatMedia(
    val bytes: ByteArray,
    val mime: String,
    val fileName: String,
    val kind: String
)
