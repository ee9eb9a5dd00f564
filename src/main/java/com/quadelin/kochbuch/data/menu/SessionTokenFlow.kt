/*
 * Each collect call collects the wrapped sessions flow anew and emits one token for each session,
 * with null for a null session.
 */
package com.quadelin.kochbuch.data.menu

import com.quadelin.kochbuch.data.account.Session
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

    /** Bildet die Session auf ihren Token ab. */
    class SessionTokenFlow(
        private val sessions: Flow<Session?>
    ) : Flow<String?> {
        override suspend fun collect(collector: FlowCollector<String?>) {
            sessions.collect(SessionTokenCollector(collector))
        }
    }
