/*
 * Carries a named dish linked to a recipe reference; id, image URL and servings may be absent.
 */
package com.quadelin.kochbuch.data.account

import com.quadelin.kochbuch.data.model.RecipeRef
import kotlinx.serialization.Serializable

@Serializable
data class DishDto(
    val id: String? = null,
    val ref: RecipeRef,
    val name: String,
    val imageUrl: String? = null,
    val servings: Int? = null
)
