package com.quadelin.kochbuch.data.shopping

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableStateFlow

/** Forwards every live flag value into the channel; never returns normally. */
internal suspend fun ProducerScope<Boolean>.collectLiveFlag(
    liveFlag: MutableStateFlow<Boolean>
) {
    // StateFlow conflates, so quick successive flags may arrive only as the latest.
    liveFlag.collect(LiveFlagCollector(this))
}
