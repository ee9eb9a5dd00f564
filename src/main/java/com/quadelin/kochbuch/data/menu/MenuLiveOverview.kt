package com.quadelin.kochbuch.data.menu

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The flag updater is launched as a child of this producer, so it ends when the producer does.
 */
suspend fun ProducerScope<Boolean>.liveOverview(service: MenuService) {
    val scope = this
    val overview = MutableStateFlow(false)
    launch { LiveFlagCollection(overview, scope).collectLiveFlag() }
    val filter = MenuMessageHandler(scope, service)
    service.live.run(menuLiveUrlSelector, overview, filter)
}
