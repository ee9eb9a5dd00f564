/*
 * Forwards each session to the wrapped collector as its token, or as null when there is no
 * session.
 */
package com.quadelin.kochbuch.data

import com.quadelin.kochbuch.data.account.Session
import kotlinx.coroutines.flow.FlowCollector

internal class SessionTokenCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Session?> {
    override suspend fun emit(value: Session?) {
        collector.emit(value?.token)
    }
}
