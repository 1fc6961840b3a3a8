/*
 * After a resume, clears login loading flags that were left stuck. It waits 450 ms, then resets
 * WeChat state only if still awaiting the app and no code exchange began. One-click state gets a
 * further 300 ms before it is rechecked.
 */
package com.evvofen.lovekaifa.ui.auth

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun clearStuckLoginOnResume(
    awaitingAppRef: State<Boolean>,
    exchangingRef: State<Boolean>,
    oneClickAwaitingRef: State<Boolean>,
    oneClickLoggingRef: State<Boolean>,
    wechatAwaitingApp: MutableState<Boolean>,
    wechatLoggingIn: MutableState<Boolean>,
    context: Context,
    oneClickAwaitingPage: MutableState<Boolean>,
    oneClickLoggingIn: MutableState<Boolean>,
) {
    // 稍等片刻再判断是否仍在等待微信授权且未开始换取登录态
    delay(450L)
    // The State refs are read after the delay, so changes made while waiting are seen.
    if (awaitingAppRef.value && !exchangingRef.value) {
        wechatAwaitingApp.value = false
        wechatLoggingIn.value = false
        context.toastWechat("已取消微信授权")
    }
    // Either one-click flag starts the extra wait, but only a still-set awaiting flag causes the
    // reset.
    if (oneClickAwaitingRef.value || oneClickLoggingRef.value) {
        delay(300L)
        if (oneClickAwaitingRef.value) {
            Log.i("PhoneOneClick", "ON_RESUME clear stuck one-click loading")
            oneClickAwaitingPage.value = false
            oneClickLoggingIn.value = false
        }
    }
}
