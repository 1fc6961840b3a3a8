/*
 * Opens the media viewer on an image by wrapping the given URL in an Image target.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.ui.media.MediaViewerTarget

internal class ShowImageViewer(private val mediaViewer: MutableState<MediaViewerTarget?>) :
    (String) -> Unit {
    override fun invoke(url: String) {
        mediaViewer.value = MediaViewerTarget.Image(url)
    }
}
