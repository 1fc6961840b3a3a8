/*
 * Drives WeChat login through the OpenSDK and publishes every outcome on the single results flow
 * instead of returning it. init reads and trims the app ID and registers an API handle only when
 * the ID is non-blank. requestLogin then sends an authorization request. The callback Intent goes
 * through handleIntent to a handler, and onResp turns the authorization response into a success
 * code or an error message. init must run first: until then requestLogin reports a missing app ID
 * and handleIntent only logs.
 */
package com.evvofen.lovekaifa.core

import android.content.Context
import android.content.Intent
import android.util.Log

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 微信 OpenSDK（[com.tencent.mm.opensdk]） Android 端登录授权：
 * 通过 [WXAPIFactory] 注册 [IWXAPI]，发送 [SendAuth.Req]，并把 [BaseResp] 回调转换为 [results] 中的结果。
 * AppID 为空时不注册 OpenSDK。
 */
object WeChatAuthManager {
    private const val TAG = "WeChatAuth"

    private const val SCOPE = "snsapi_userinfo"
    private var appId: String = ""
    private var api: IWXAPI? = null

    /**
     * With no replay and one extra slot that drops the oldest entry, tryEmit never suspends. A
     * result emitted while nobody collects is lost. If two results arrive before a slow collector
     * reads, only the newer one is kept.
     */
    private val _results = MutableSharedFlow<WeChatAuthResult>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val results: SharedFlow<WeChatAuthResult> = _results.asSharedFlow()

    fun isConfigured(): Boolean = appId.isNotBlank()

    fun init(context: Context) {
        // Trimming makes a whitespace-only configured value count as missing.
        appId = AppConfig.wechatAppId().trim()
        if (appId.isBlank()) {
            Log.i(TAG, "WECHAT_APP_ID empty; mock=false")
            return
        }
        // The application context is used so this singleton's handle does not hold the Activity or
        // other context passed in.
        val wx = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
        wx.registerApp(appId)
        api = wx
        Log.i(TAG, "registered appId=${appId.take(6)}…")
    }

    fun isWeChatInstalled(): Boolean {
        if (appId.isBlank()) return false
        return api?.isWXAppInstalled == true
    }

    /**
     * 唤起微信授权；授权结果经 [onResp] 异步派发到 [results]。
     */
    fun requestLogin(): Boolean {
        // This covers both init not having run and a blank app ID.
        if (api == null || appId.isBlank()) {
            _results.tryEmit(WeChatAuthResult.Error("微信登录未配置 AppID"))
            return false
        }
        val wx = api!!
        if (!wx.isWXAppInstalled) {
            _results.tryEmit(WeChatAuthResult.Error("请先安装微信"))
            return false
        }
        val req = SendAuth.Req()
        req.scope = SCOPE
        // The state is the prefix plus the current epoch milliseconds, and onResp does not check
        // it.
        req.state = "lovekaifa_${System.currentTimeMillis()}"
        // A true result only means the request was handed to WeChat. The actual outcome arrives
        // later through onResp.
        val ok = wx.sendReq(req)
        if (!ok) {
            _results.tryEmit(WeChatAuthResult.Error("无法打开微信授权"))
        }
        return ok
    }

    /** 把 [Intent] 交给 OpenSDK 解析，并回调到 [handler]。 */
    fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler) {
        val wx = api
        if (wx == null) {
            Log.w(TAG, "handleIntent: api not ready")
            return
        }
        // SDK parsing errors are caught, so a bad callback Intent becomes an error result instead
        // of crashing the caller.
        try {
            wx.handleIntent(intent, handler)
        } catch (e: Exception) {
            Log.e(TAG, "handleIntent failed", e)
            _results.tryEmit(WeChatAuthResult.Error("微信回调处理失败"))
        }
    }

    /**
     * 把授权回调转换为 [results] 中的结果；非授权类型的回调被忽略。
     */
    fun onResp(resp: BaseResp?) {
        if (resp == null) {
            _results.tryEmit(WeChatAuthResult.Error("微信授权无响应"))
            return
        }
        // Other response types are only logged and emit no result.
        if (resp.type != ConstantsAPI.COMMAND_SENDAUTH) {
            Log.d(TAG, "ignore resp type=${resp.type}")
            return
        }
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                _results.tryEmit(WeChatAuthResult.Error("已取消微信授权"))
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                _results.tryEmit(WeChatAuthResult.Error("微信授权被拒绝"))
            }
            BaseResp.ErrCode.ERR_OK -> {
                // If the response is not a SendAuth.Resp or has no code, this yields an empty
                // string, which is reported as a missing authorization code.
                val code = (resp as? SendAuth.Resp)?.code?.trim().orEmpty()
                if (code.isBlank()) {
                    _results.tryEmit(WeChatAuthResult.Error("微信未返回授权码"))
                } else {
                    Log.i(TAG, "auth ok codeLen=${code.length}")
                    _results.tryEmit(WeChatAuthResult.Success(code = code))
                }
            }
            else -> {
                // The SDK's errStr is used when it is non-blank; otherwise the message embeds the
                // code, so errCode -1 gives "微信授权失败 (-1)".
                _results.tryEmit(WeChatAuthResult.Error(resp.errStr?.takeIf { it.isNotBlank() } ?: "微信授权失败 (${resp.errCode})"))
            }
        }
    }

    fun onReq(req: BaseReq?) {
        // 授权流程在 onResp 中处理，此处不处理请求
    }
}
