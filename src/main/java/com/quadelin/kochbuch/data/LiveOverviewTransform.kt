/*
 * Emits the live overview flow when an id is active, or a single false when none is.
 */
package com.quadelin.kochbuch.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun CookbookRepository.liveOverviewTransform(
	collector: FlowCollector<Any?>,
	activeId: String?) {
	collector.emitAll(
		activeId?.let { channelFlow(liveOverviewBlock(this)) } ?: flowOf(false)
	)
}
