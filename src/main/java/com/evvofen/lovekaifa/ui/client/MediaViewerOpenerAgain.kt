package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.ui.media.MediaViewerTarget

/**
 * Does the same as MediaViewerOpener: it sets the target and never clears it to null.
 */
internal class MediaViewerOpenerAgain(
    private val mediaViewer: MutableState<MediaViewerTarget?>,
) : (MediaViewerTarget) -> Unit {

    override fun invoke(target: MediaViewerTarget) {
        mediaViewer.value = target
    }
}
