/*
 * Maps a grid index to the key that the supplied function derives from the item at that index.
 */
package com.evvofen.lovekaifa.ui.client

import com.evvofen.lovekaifa.data.DevelopmentCase

/** 按索引取条目的 key。 */
internal class CaseItemKey(
    private val key: (DevelopmentCase) -> Any,
    private val items: List<DevelopmentCase>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
