package com.evvofen.lovekaifa.ui.client

private class PendingKeyLookup2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Delegates to key by position; an index beyond items throws.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
