/*
 * Supplies the live menus URL of a given server API as a function value.
 */
package com.quadelin.kochbuch.data.menu

import com.quadelin.kochbuch.data.account.ServerApi

    internal val menuLiveUrlSelector = object : (ServerApi) -> String {
        override fun invoke(server: ServerApi): String = server.menusLiveUrl()
    }
