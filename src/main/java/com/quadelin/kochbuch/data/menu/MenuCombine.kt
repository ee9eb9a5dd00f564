package com.quadelin.kochbuch.data.menu

import com.quadelin.kochbuch.data.account.Session

/**
 * With a session, guest menus come first; without one they are dropped.
 */
fun combineMenus(remote: List<Menu>, guest: List<Menu>, session: Session?): List<Menu> = when {
    session != null -> guest + remote
    else -> remote
}
