/*
 * Serializable value pairing a recipe reference with a name and optional servings count.
 */
package com.quadelin.kochbuch.data.shopping

import com.quadelin.kochbuch.data.model.RecipeRef
import kotlinx.serialization.Serializable

@Serializable
data class ShoppingRecipe(
    val ref: RecipeRef,
    val name: String,
    val servings: Int?,
)
