/*
 * Wraps a Boolean flow so that each collection receives only its true values, filtered by
 * TrueFilterCollector.
 */
package com.evvofen.lovekaifa.ui.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TrueFilterFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(TrueFilterCollector(collector))
    }
}
