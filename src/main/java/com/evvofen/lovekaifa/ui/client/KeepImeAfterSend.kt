/*
 * Keeps the soft keyboard open after sending: it yields once, then restores focus to the input and
 * shows the keyboard.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.yield

/** 发送后先让出一次，再 requestFocus 并显示键盘；不 hide。 */
internal suspend fun keepImeAfterSend(
    inputFocusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
) {
    yield()
    inputFocusRequester.requestFocus()
    // When keyboardController is null, only focus is requested.
    keyboardController?.show()
}
