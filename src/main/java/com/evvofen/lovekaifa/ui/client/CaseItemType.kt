/*
 * Gives every grid item the same null content type.
 */
package com.evvofen.lovekaifa.ui.client

import com.evvofen.lovekaifa.data.DevelopmentCase

/** 按索引取条目的内容类型，始终为 null。 */
internal class CaseItemType(
    private val items: List<DevelopmentCase>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws on an out-of-range index, even though the result is discarded.
        items[index]
        return null
    }
}
