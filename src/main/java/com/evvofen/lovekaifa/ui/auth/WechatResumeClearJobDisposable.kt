/*
 * Cleanup for the WeChat resume effect, which removes its lifecycle observer and then cancels any
 * pending clear job.
 */
package com.evvofen.lovekaifa.ui.auth

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

internal class WechatResumeClearJobDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val wechatResumeClearJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // This stops a pending job from changing login state after the effect is disposed. A null
        // job is skipped.
        wechatResumeClearJob.value?.cancel()
    }
}
