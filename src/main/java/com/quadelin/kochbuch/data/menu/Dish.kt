package com.quadelin.kochbuch.data.menu

import com.quadelin.kochbuch.data.model.RecipeRef
import kotlinx.serialization.Serializable

/** A recipe on a menu; [servings] is the recipe's own yield (null when unknown). */
@Serializable
data class Dish(
    val id: String,
    val ref: RecipeRef,
    val name: String,
    val imageUrl: String? = null,
    val servings: Int? = null,
) {
    /** Scale factor from the recipe's servings to [persons]; 1.0 without servings. */
    fun factor(persons: Int): Double = servings?.let { persons.toDouble() / it } ?: 1.0
}
