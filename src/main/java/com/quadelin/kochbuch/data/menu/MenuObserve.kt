/*
 * Keeps a producer supplied with the MenuState of one id, built from remote menus and the live and
 * loaded flags.
 */
package com.quadelin.kochbuch.data.menu

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

suspend fun MenuService.observeMenu(
    liveFlag: MutableStateFlow<Boolean>,
    loaded: MutableStateFlow<Boolean>,
    id: String,
    collector: ProducerScope<MenuService.MenuState>,
) {
    // A new state is built whenever any of the three sources emits.
    combine(remoteMenus, liveFlag, loaded) { menus, live, isLoaded -> findMenuState(menus, live, isLoaded, id) }
        .collect(MenuStateSender(collector))
}
