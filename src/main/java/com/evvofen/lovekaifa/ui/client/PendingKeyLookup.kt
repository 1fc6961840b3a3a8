package com.evvofen.lovekaifa.ui.client

private class PendingKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
