/*
 * Relays each collected Boolean into a producer scope's channel, suspending whenever send cannot
 * yet deliver it.
 */
package com.quadelin.kochbuch.data.shopping

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class LiveFlagCollector(
    private val scope: ProducerScope<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        scope.send(value)
    }
}
