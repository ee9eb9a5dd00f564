/*
 * Merges a list, its live flag and its loaded flag into one ListState stream and sends each
 * combined value to the producer's channel.
 */
package com.quadelin.kochbuch.data.shopping

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

private class ObserveCollector(
	private val state: MutableStateFlow<ShoppingList?>,
	private val liveFlag: MutableStateFlow<Boolean>,
	private val loaded: MutableStateFlow<Boolean>,
	private val channel: ProducerScope<ShoppingService.ListState>,
) {
	suspend fun run() {
		// The lambda receives list, live, loaded, but ListState takes list, loaded, live.
		combine(state, liveFlag, loaded) { list, live, loaded ->
			ShoppingService.ListState(list, loaded, live)
		}.collect { channel.send(it) }
	}
}
