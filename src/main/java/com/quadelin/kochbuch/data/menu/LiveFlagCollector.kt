/*
 * Adapts a producer scope into a FlowCollector of Booleans.
 */
package com.quadelin.kochbuch.data.menu

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

    internal class LiveFlagCollector(private val producer: ProducerScope<Boolean>) :
        FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            // send suspends while the channel is full, so the upstream collection waits too.
            producer.send(value)
        }
    }
