package com.quadelin.kochbuch.data.shopping

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits `false` while signed out, otherwise the live overview state. */
internal suspend fun FlowCollector<Boolean>.liveOverviewLatest(
    token: String?,
    service: ShoppingService
) {
    // A null token emits one false and completes; otherwise LiveOverviewProducer feeds values through
    // a channel.
    val flow =
        if (token == null) flowOf(false) else channelFlow<Boolean> { LiveOverviewProducer(service).run(this) }
    emitAll(flow)
}
