package com.evvofen.lovekaifa.ui.client

private class PendingChatItemContentType(
    private val items: kotlin.collections.List<kotlin.Any?>
) : Function1<kotlin.Int, kotlin.Any?> {
    /**
     * Every index gets the null content type, but an out-of-range index still throws.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
