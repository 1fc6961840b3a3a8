package com.evvofen.lovekaifa.ui.client

private class PendingContentTypeLookup2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Reads items by position, so the index must be in range.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
