/*
 * Pipes the Boolean state flow liveFlag into a producer channel, one send for each collected
 * value.
 */
package com.quadelin.kochbuch.data.menu

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableStateFlow

    internal class LiveFlagCollection(
        private val liveFlag: MutableStateFlow<Boolean>,
        private val scope: ProducerScope<Boolean>
    ) {
        suspend fun collectLiveFlag() {
            // Never returns normally, because collecting a StateFlow never completes.
            liveFlag.collect(LiveFlagCollector(scope))
        }
    }
