/*
 * Wraps each emitted value as a MenuState marked loaded and not live, then forwards it downstream.
 */
package com.quadelin.kochbuch.data.menu

import kotlinx.coroutines.flow.FlowCollector

@PublishedApi internal class MenuStateMapper<T>(
    private val downstream: FlowCollector<MenuService.MenuState>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST") val menu = value as Menu?
        downstream.emit(MenuService.MenuState(menu = menu, loaded = true, live = false))
    }
}
