/*
 * Drops false values before they reach the wrapped collector, so that collector is called only for
 * true.
 */
package com.evvofen.lovekaifa.ui.client

import kotlinx.coroutines.flow.FlowCollector

/** Forwards only `true` values to [collector]. */
internal class TrueFilterCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) collector.emit(value)
    }
}
