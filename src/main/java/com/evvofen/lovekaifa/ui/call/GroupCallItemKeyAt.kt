package com.evvofen.lovekaifa.ui.call

/** 按索引取出条目后交给 [key] 计算。 */
private class GroupCallItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Index is resolved against items on each call; an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
