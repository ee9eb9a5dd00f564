/*
 * Argument-free serializable route; being a data object, it gets a readable toString.
 */
package com.quadelin.kochbuch.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object CookbooksRoute
