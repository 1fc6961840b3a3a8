/*
 * Holds seven optional string fields as a kotlinx-serializable value whose equality compares every
 * field.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so input that omits any key still decodes, leaving that property
 * null.
 */
@Serializable
data class MessageReplyRef(
    val messageId: String? = null,
    val authorId: String? = null,
    val authorName: String? = null,
    val authorRole: String? = null,
    val kind: String? = null,
    val text: String? = null,
    val src: String? = null
)
