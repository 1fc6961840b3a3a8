/*
 * Sealed set of three URL-carrying targets; the file case adds a name plus an optional MIME type
 * and byte size.
 */
package com.evvofen.lovekaifa.ui.media

sealed class MediaViewerTarget {
    data class Image(val url: String) : MediaViewerTarget()

    data class Video(val url: String) : MediaViewerTarget()

    data class File(
        val url: String,
        val fileName: String,
        val mime: String? = null,
        val sizeBytes: Long? = null,
    ) : MediaViewerTarget()
}
