package com.quadelin.kochbuch.data.model

import kotlinx.serialization.Serializable

/** Identifies a recipe: the cookbook it lives in plus its id there. */
@Serializable
data class RecipeRef(
    val cookbookId: String,
    val recipeId: String,
)
