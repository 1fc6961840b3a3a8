package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/** 实名认证提交请求 */
@Serializable
data class RealNameSubmitRequest(
    val realName: String,
    val idNumber: String
)
