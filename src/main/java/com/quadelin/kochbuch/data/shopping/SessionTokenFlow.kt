/*
 * Token flow over a session flow: each collect starts a new collection of the source through
 * SessionTokenCollector.
 */
package com.quadelin.kochbuch.data.shopping

import com.quadelin.kochbuch.data.account.Session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionTokenFlow(
    private val source: Flow<Session?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(SessionTokenCollector(collector))
    }
}
