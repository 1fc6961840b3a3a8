/*
 * Turns each emitted index into its sub-tab and reports that tab, while indices outside the tab
 * list are ignored without any callback.
 */
package com.evvofen.lovekaifa.ui.client

import kotlinx.coroutines.flow.FlowCollector

internal class SubTabSelectCollector(
    private val subTabs: List<MessageListTab>,
    private val onListTabChanged: (MessageListTab) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onListTabChanged(subTabs.getOrNull(value) ?: return)
    }
}
