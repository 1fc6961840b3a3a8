package com.evvofen.lovekaifa.ui.call

/** 按索引取出条目后交给 [contentType] 计算。 */
private class GroupCallItemContentTypeAt(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * The item is looked up by index on each call; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
