/*
 * Derives a token flow from a session flow; each collect re-collects the source, mapping sessions
 * to tokens through LiveOverviewTokenCollector.
 */
package com.quadelin.kochbuch.data.shopping

import com.quadelin.kochbuch.data.account.Session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LiveOverviewTokenFlow(
    private val source: Flow<Session?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(LiveOverviewTokenCollector(collector))
    }
}
