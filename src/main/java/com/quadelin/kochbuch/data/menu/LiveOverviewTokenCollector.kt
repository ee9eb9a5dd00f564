/*
 * Maps each emitted session to its token and forwards it downstream, emitting null when the
 * session itself is null.
 */
package com.quadelin.kochbuch.data.menu

import com.quadelin.kochbuch.data.account.Session
import kotlinx.coroutines.flow.FlowCollector

    class LiveOverviewTokenCollector(
        private val downstream: FlowCollector<String?>
    ) : FlowCollector<Session?> {
        override suspend fun emit(value: Session?) {
            downstream.emit(value?.token)
        }
    }
