/*
 * Stores the given viewer target in shared state, replacing any target already set.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.ui.media.MediaViewerTarget

internal class SetMediaViewer(private val mediaViewer: MutableState<MediaViewerTarget?>) :
    (MediaViewerTarget) -> Unit {
    override fun invoke(value: MediaViewerTarget) {
        mediaViewer.value = value
    }
}
