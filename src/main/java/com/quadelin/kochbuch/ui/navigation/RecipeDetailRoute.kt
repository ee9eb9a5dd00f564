/*
 * Serializable value holding both a cookbook id and recipe id, neither optional.
 */
package com.quadelin.kochbuch.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class RecipeDetailRoute(val cookbookId: String, val recipeId: String)
