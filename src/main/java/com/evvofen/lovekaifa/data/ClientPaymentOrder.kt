package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * 前台用户的付款记录。
 */
@Serializable
data class ClientPaymentOrder(
  val paymentOrderId: String? = null,
  val pendingId: String? = null,
  val projectId: String? = null,
  val groupId: String? = null,
  val userId: String? = null,
  val projectName: String? = null,
  val requirementsMd: String? = null,
  val amount: Double? = null,
  val method: String? = null,
  val status: String? = null,
  val payUrl: String? = null,
  val qrCodeUrl: String? = null,
  val bankInfo: BankTransferInfo? = null,
  val provider: String? = null,
  val providerTradeNo: String? = null,
  val paidAt: String? = null,
  val expiresAt: String? = null,
  val createdAt: String? = null
)
