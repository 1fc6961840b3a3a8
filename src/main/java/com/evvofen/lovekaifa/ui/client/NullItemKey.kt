/*
 * A key function that ignores its item and always returns null.
 */
package com.evvofen.lovekaifa.ui.client

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
