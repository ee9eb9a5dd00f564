/*
 * Forwards each collected MenuState into a producer channel, suspending while the channel cannot
 * accept it.
 */
package com.quadelin.kochbuch.data.menu

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

@PublishedApi internal class MenuStateSender(private val scope: ProducerScope<MenuService.MenuState>)
    : FlowCollector<MenuService.MenuState> {
    override suspend fun emit(value: MenuService.MenuState) = scope.send(value)
}
