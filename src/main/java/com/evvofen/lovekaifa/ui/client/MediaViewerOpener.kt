/*
 * Stores the chosen media viewer target in shared state each time the callback runs, replacing any
 * earlier target.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.ui.media.MediaViewerTarget

internal class MediaViewerOpener(
    private val mediaViewer: MutableState<MediaViewerTarget?>,
) : (MediaViewerTarget) -> Unit {

    override fun invoke(target: MediaViewerTarget) {
        mediaViewer.value = target
    }
}
