/*
 * Reads message sequence numbers from loosely typed values and derives the maximum and the next
 * one.
 */
package com.evvofen.lovekaifa.core

/** 消息序号 */
object MessageSeq {

    /**
     * toLong truncates, e.g. 3.9 gives 3.
     */
    fun parse(raw: Any?): Long? = when (raw) {
        null -> null
        is Number -> raw.toLong()
        is String -> raw.trim().toLongOrNull()
        else -> raw.toString().toLongOrNull()
    }

    /**
     * Empty or all-negative input gives 0.
     */
    fun maxOf(seqs: Iterable<Long?>): Long =
        (seqs.filterNotNull().maxOrNull() ?: 0L).coerceAtLeast(0L)

    fun nextOptimistic(currentMax: Long): Long = currentMax + 1
}
