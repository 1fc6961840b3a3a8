/*
 * Keeps one pending payment order id and the time it was marked in private SharedPreferences, so a
 * later screen can resume that payment. markPendingPay writes both keys together. peekPendingPay
 * returns the id only while it is recent, and clear removes both keys. Writes go through apply, so
 * they return before the disk write finishes.
 */
package com.evvofen.lovekaifa.core

import android.content.Context
import android.content.SharedPreferences

object PaymentResumeStore {
    private const val PREFS = "lovekaifa_payment_resume"
    private const val KEY_ORDER_ID = "pending_payment_order_id"
    private const val KEY_MARKED_AT = "pending_payment_marked_at"
    /**
     * Two hours: 2 × 60 × 60 × 1000 = 7,200,000 ms.
     */
    private const val TTL_MS = 2 * 60 * 60 * 1000L

    fun markPendingPay(context: Context, paymentOrderId: String) {
        val id = paymentOrderId.trim()
        if (id.isEmpty()) return
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ORDER_ID, id)
            .putLong(KEY_MARKED_AT, System.currentTimeMillis())
            .apply()
    }

    fun peekPendingPay(context: Context): String? {
        val sp: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = sp.getString(KEY_ORDER_ID, null)?.trim().orEmpty()
        if (id.isEmpty()) return null
        val markedAt = sp.getLong(KEY_MARKED_AT, 0L)
        // A missing timestamp reads as 0 and counts as expired, and so does an entry older than
        // TTL_MS; either way this read also wipes the stored id.
        if (markedAt <= 0L || (System.currentTimeMillis() - markedAt) > TTL_MS) {
            clear(context)
            return null
        }
        return id
    }

    fun clear(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_ORDER_ID)
            .remove(KEY_MARKED_AT)
            .apply()
    }
}
