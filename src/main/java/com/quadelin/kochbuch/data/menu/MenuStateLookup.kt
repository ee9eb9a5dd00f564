/*
 * Builds a MenuState with the first menu whose id matches, else null.
 */
package com.quadelin.kochbuch.data.menu

fun findMenuState(all: List<Menu>, isLive: Boolean, isLoaded: Boolean, id: String): MenuService.MenuState = MenuService.MenuState(
    menu = all.firstOrNull { menu -> menu.id == id },
    loaded = isLoaded,
    live = isLive,
)
