package com.quadelin.kochbuch.data.menu

import com.quadelin.kochbuch.data.account.Session
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

    /** Bildet die Session fuer den Live-Status auf ihren Token ab. */
    class LiveOverviewTokenFlow(
        private val sessions: Flow<Session?>
    ) : Flow<String?> {
        override suspend fun collect(collector: FlowCollector<String?>) {
            // Each session change is forwarded, even a repeat of the same token; nothing filters
            // duplicates here.
            sessions.collect(LiveOverviewTokenCollector(collector))
        }
    }
