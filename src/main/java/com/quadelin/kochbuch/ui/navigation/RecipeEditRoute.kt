/*
 * Serializable ids where recipeId defaults to null, so only cookbookId is required.
 */
package com.quadelin.kochbuch.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class RecipeEditRoute(val cookbookId: String, val recipeId: String? = null)
