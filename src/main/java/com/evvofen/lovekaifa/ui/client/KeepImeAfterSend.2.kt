package com.evvofen.lovekaifa.ui.client

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.yield

/** 发送后先让出一次调度，再让输入框重新获得焦点并弹出键盘 */
internal suspend fun keepImeAfterSend(
    inputFocusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
) {
    // Lets other queued work on this dispatcher run before focus is requested.
    yield()
    inputFocusRequester.requestFocus()
    keyboardController?.show()
}
