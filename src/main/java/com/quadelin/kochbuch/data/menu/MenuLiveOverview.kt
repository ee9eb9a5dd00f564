/*
 * Runs the menu live connection, sharing one live flag between a launched collector and the live
 * runner.
 */
package com.quadelin.kochbuch.data.menu

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

suspend fun ProducerScope<Boolean>.liveOverview(service: MenuService) {
    val scope = this
    val liveFlag = MutableStateFlow(false)
    // Launched as a child coroutine so the flag is collected alongside the run call below.
    launch { LiveFlagCollection(liveFlag, scope).collectLiveFlag() }
    service.live.run(menuLiveUrlSelector, liveFlag, MenuMessageHandler(scope, service))
}
