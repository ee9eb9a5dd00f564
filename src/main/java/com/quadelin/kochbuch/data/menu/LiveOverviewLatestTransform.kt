package com.quadelin.kochbuch.data.menu

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

    /**
     * Ohne Token liefert der Live-Status nur false. Mit Token wird pro
     * Token ein eigener channelFlow gestartet; ein neuer Token bricht
     * den vorigen ab.
     */
    class LiveOverviewLatestTransform(private val service: MenuService) {
        suspend fun transform(
            collector: FlowCollector<Boolean>,
            token: String?
        ) {
            // flowOf(false) emits once and completes, so without a token the collector sees one
            // false.
            val result: Flow<Boolean> = if (token == null) flowOf(false)
            else channelFlow { liveOverview(service) }
            // emitAll suspends here until the chosen flow completes or this call is cancelled.
            collector.emitAll(result)
        }
    }
