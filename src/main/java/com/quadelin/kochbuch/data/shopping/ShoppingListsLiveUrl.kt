/*
 * Function object yielding a ServerApi's live shopping-lists URL by delegating to it.
 */
package com.quadelin.kochbuch.data.shopping

import com.quadelin.kochbuch.data.account.ServerApi

internal object ShoppingListsLiveUrl : (ServerApi) -> String {
    override fun invoke(server: ServerApi): String = server.shoppingListsLiveUrl()
}
