package com.evvofen.lovekaifa.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.evvofen.lovekaifa.core.WeChatAuthManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 接收微信 SDK 的回调，并转交给 [WeChatAuthManager] 处理，处理完即关闭。
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            WeChatAuthManager.handleIntent(intent, this)
        } catch (e: Exception) {
            // If handling throws, close at once so the activity does not stay open.
            finish()
        }
        // handleIntent calls neither callback when WeChat is not configured or the intent is not
        // WeChat's: close then too.
        if (!isFinishing) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() returning this latest intent instead of the one that first started the
        // activity.
        setIntent(intent)
        WeChatAuthManager.handleIntent(intent, this)
        if (!isFinishing) finish()
    }

    override fun onReq(req: BaseReq?) {
        WeChatAuthManager.onReq(req)
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        WeChatAuthManager.onResp(resp)
        finish()
    }
}
