package com.evvofen.lovekaifa.core

internal suspend fun bindEvents(realtime: RealtimeClient) {
    // Suspends for as long as the events flow emits, handing each event to BindEventCollector.
    realtime.events.collect(BindEventCollector)
}
