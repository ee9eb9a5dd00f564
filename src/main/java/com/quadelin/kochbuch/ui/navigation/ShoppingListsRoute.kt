/*
 * Serializable route with no arguments; as a data object, it exists as one shared instance.
 */
package com.quadelin.kochbuch.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
internal data object ShoppingListsRoute
