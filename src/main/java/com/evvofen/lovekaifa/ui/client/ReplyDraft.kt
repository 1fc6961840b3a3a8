/*
 * Holds a reply target: message id, author name, preview text and optional kind.
 */
package com.evvofen.lovekaifa.ui.client

data class ReplyDraft(
    val messageId: String,
    val authorName: String,
    val preview: String,
    val kind: String? = null,
)
