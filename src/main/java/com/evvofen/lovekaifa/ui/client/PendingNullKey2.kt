package com.evvofen.lovekaifa.ui.client

/**
 * Same as PendingNullKey: the argument is ignored and null returned.
 */
private object PendingNullKey2 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
