/*
 * Adapts an item list into an index-only lambda for list content types.
 */
package com.evvofen.lovekaifa.ui.client

/** 访问下标对应的列表项，内容类型始终为 null。 */
class GroupChatItemContentTypeFunction(
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, even though its result is discarded.
        items[index]
        return null
    }
}
