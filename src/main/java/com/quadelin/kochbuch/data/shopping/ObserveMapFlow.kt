/*
 * Adapts an untyped flow into a stream of ListState values, each wrapping one upstream item.
 */
package com.quadelin.kochbuch.data.shopping

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ObserveMapFlow(
    private val upstream: Flow<Any?>
) : Flow<ShoppingService.ListState> {
    override suspend fun collect(collector: FlowCollector<ShoppingService.ListState>) {
        upstream.collect(object : FlowCollector<Any?> {
            // The upstream must emit only non-null ShoppingList values. Anything else makes the
            // cast throw and ends collection with that exception.
            override suspend fun emit(value: Any?) {
                // Each upstream list is reported as loaded and not live.
                collector.emit(
                    ShoppingService.ListState(
                        value as ShoppingList,
                        true,
                        false
                    )
                )
            }
        })
    }
}
