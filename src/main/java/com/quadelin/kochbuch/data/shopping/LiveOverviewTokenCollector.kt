/*
 * Passes each session's token downstream; a null session is forwarded as a null token rather than
 * skipped.
 */
package com.quadelin.kochbuch.data.shopping

import com.quadelin.kochbuch.data.account.Session

import kotlinx.coroutines.flow.FlowCollector

internal class LiveOverviewTokenCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Session?> {

    override suspend fun emit(value: Session?) {
        downstream.emit(value?.token)
    }
}
