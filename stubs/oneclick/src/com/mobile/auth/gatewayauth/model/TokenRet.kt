// STAND-IN: not the carrier one-click login SDK (see ../PhoneNumberAuthHelper.kt); only the
// members that core/PhoneOneClickAuth calls.
package com.mobile.auth.gatewayauth.model

import org.json.JSONObject

/** A result of PhoneNumberAuthHelper, parsed from the JSON that its listener receives. */
class TokenRet(val code: String?, val msg: String?, val token: String?) {
    companion object {
        @JvmStatic
        fun fromJson(json: String): TokenRet {
            val o = JSONObject(json)
            return TokenRet(o.optString("code").ifEmpty { null }, o.optString("msg").ifEmpty { null }, o.optString("token").ifEmpty { null })
        }
    }
}
