/*
 * Listens for taps in the pointer input area and calls hideKeyboard once for each tap detected.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectTapToHideKeyboard(hideKeyboard: () -> Unit) =
    detectTapGestures(onTap = { hideKeyboard() })
