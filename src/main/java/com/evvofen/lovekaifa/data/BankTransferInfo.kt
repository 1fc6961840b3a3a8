/*
 * Carries bank transfer details as a kotlinx-serializable value, with every field optional.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when any field is absent.
 */
@Serializable
data class BankTransferInfo(
    val accountName: String? = null,
    val accountNo: String? = null,
    val bankName: String? = null,
    val memo: String? = null
)
