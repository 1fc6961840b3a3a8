/*
 * Passes on scroll snapshots of (last visible index, item count, has more) only when more data
 * exists and the list end is near.
 */
package com.evvofen.lovekaifa.ui.client

import kotlinx.coroutines.flow.FlowCollector

/** 仅在还有更多数据且已滚动到接近末尾时向下游转发。 */
internal class FilterCollector(
    private val downstream: FlowCollector<Triple<Int, Int, Boolean>>
) : FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        val (lastVisible, items, hasMore) = value
        // With 20 items, last visible indices 16 to 19 pass and 15 does not; an empty list never
        // passes.
        if (hasMore && items > 0 && lastVisible >= items - 4) {
            downstream.emit(value)
        }
    }
}
