package com.evvofen.lovekaifa.ui.client

/**
 * Always null whatever the input, so every item gets the same result.
 */
private object PendingNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
