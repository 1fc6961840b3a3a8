/*
 * Adapts a two-argument key lambda into an index-only lambda for list item keys.
 */
package com.evvofen.lovekaifa.ui.client

/** 按下标取出列表项，交给 key 函数计算列表项的 key。 */
class GroupChatItemKeyFunction(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
