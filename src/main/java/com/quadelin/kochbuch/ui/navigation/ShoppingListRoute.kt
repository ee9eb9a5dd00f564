/*
 * Serializable destination that carries the listId identifying a single shopping list.
 */
package com.quadelin.kochbuch.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
internal data class ShoppingListRoute(val listId: String)
