package com.quadelin.kochbuch.data.shopping

import com.quadelin.kochbuch.data.account.Session

/**
 * Combines two shopping list sources.
 *
 * @param l  Lists that are always exposed.
 * @param r  Lists that are prepended only while a session exists.
 * @param s  Current session, or `null` when signed out.
 * @return    The combined lists.
 */
internal fun combineShoppingLists(
    l: List<ShoppingList>,
    r: List<ShoppingList>,
    s: Session?,
): List<ShoppingList> = if (s != null) r + l else l
