/*
 * Wraps an upstream scroll-state flow so that each collector receives only the snapshots
 * FilterCollector lets through, with a fresh filter for every collect call.
 */
package com.evvofen.lovekaifa.ui.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 对上游滚动状态做过滤的 Flow。 */
internal class FilteredFlow(
    private val upstream: Flow<Triple<Int, Int, Boolean>>
) : Flow<Triple<Int, Int, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Triple<Int, Int, Boolean>>) {
        upstream.collect(FilterCollector(collector))
    }
}
