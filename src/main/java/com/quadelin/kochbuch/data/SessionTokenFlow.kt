/*
 * Maps a session flow to a token flow by wrapping each collector, so every session arrives as its
 * token.
 */
package com.quadelin.kochbuch.data

import com.quadelin.kochbuch.data.account.Session
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionTokenFlow(
    private val flow: Flow<Session?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(SessionTokenCollector(collector))
    }
}
