package com.evvofen.lovekaifa.ui.client

private class PendingChatItemKey(
    private val key: (kotlin.Int, kotlin.Any?) -> kotlin.Any,
    private val items: kotlin.collections.List<kotlin.Any?>
) : Function1<kotlin.Int, kotlin.Any> {
    /**
     * The key comes from both position and item. The index must be within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
