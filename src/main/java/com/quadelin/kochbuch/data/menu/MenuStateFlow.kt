/*
 * Wraps a flow of optional menus as a MenuState flow; each collect passes the source through a new
 * MenuStateMapper.
 */
package com.quadelin.kochbuch.data.menu

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

fun Flow<Menu?>.mapMenuState() = object : Flow<MenuService.MenuState> {
    override suspend fun collect(collector: FlowCollector<MenuService.MenuState>) =
        this@mapMenuState.collect(mapper(collector))
}

private fun mapper(collector: FlowCollector<MenuService.MenuState>) = MenuStateMapper<Menu?>(collector)
