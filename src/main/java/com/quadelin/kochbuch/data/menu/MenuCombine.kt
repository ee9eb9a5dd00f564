package com.quadelin.kochbuch.data.menu

import com.quadelin.kochbuch.data.account.Session

/**
 * With a session, server menus come first; without one they are dropped.
 */
fun combineMenus(local: List<Menu>, remote: List<Menu>, session: Session?): List<Menu> = when {
    session != null -> remote + local
    else -> local
}
