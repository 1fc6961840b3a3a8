package com.evvofen.lovekaifa.ui.client

private class PendingContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Out-of-range positions throw; contentType decides what a null item maps to.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
