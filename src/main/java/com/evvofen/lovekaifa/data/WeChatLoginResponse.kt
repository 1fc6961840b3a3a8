/*
 * Holds the decoded reply of a WeChat login call for kotlinx.serialization, with every property
 * optional so a sparse JSON object still decodes.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * Absent keys take their defaults: false for needBindPhone and null for every other property.
 */
@Serializable
data class WeChatLoginResponse(
  val needBindPhone: Boolean = false,
  val bindTicket: String? = null,
  val expiresIn: Long? = null,
  val wechat: WeChatProfileBrief? = null,
  val accessToken: String? = null,
  val refreshToken: String? = null,
  val userId: String? = null,
  val phone: String? = null,
  val phoneVerified: Boolean? = null,
  val name: String? = null,
  val accountCreated: Boolean? = null,
  val isNetEaseCloudReg: Boolean? = null,
  val nimAccid: String? = null,
  val nimToken: String? = null,
)
