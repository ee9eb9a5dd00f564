package com.quadelin.kochbuch.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Ingredient-based recipe search.
 *
 * @param preset An optional preset name, or null for no preset.
 * @param month An optional month number, or null.
 */
@Serializable
data class IngredientSearchRoute(
    val preset: String? = null,
    val month: Int? = null
)
