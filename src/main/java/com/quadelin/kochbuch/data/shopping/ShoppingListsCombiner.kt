package com.quadelin.kochbuch.data.shopping

import com.quadelin.kochbuch.data.account.Session

/**
 * Combines two shopping list sources.
 *
 * @param local  Lists that are always exposed.
 * @param remote  Lists that are prepended only while a session exists.
 * @param session  Current session, or `null` when signed out.
 * @return    The combined lists.
 */
internal fun combineShoppingLists(
    local: List<ShoppingList>,
    remote: List<ShoppingList>,
    session: Session?,
): List<ShoppingList> = if (session != null) remote + local else local
