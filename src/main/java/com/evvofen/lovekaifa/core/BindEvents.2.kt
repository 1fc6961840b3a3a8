package com.evvofen.lovekaifa.core

/**
 * Suspends until the events flow completes or the calling coroutine is cancelled.
 */
suspend fun bindEvents(realtimeClient: RealtimeClient) {
    realtimeClient.events.collect(BindEventCollector)
}
