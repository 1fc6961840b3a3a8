/*
 * Runs tap detection on the pointer scope and calls hideKeyboard on each tap.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.awaitTapToHideKeyboard(hideKeyboard: () -> Unit) {
    detectTapGestures(
        onTap = { hideKeyboard() },
    )
}
