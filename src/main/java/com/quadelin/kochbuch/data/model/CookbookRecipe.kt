package com.quadelin.kochbuch.data.model

/** A recipe summary together with the cookbook it belongs to. */
data class CookbookRecipe(
    val cookbook: CookbookConfig,
    val summary: RecipeSummary,
) {
    /**
     * Built anew on each read; as a data class, equal refs still compare equal.
     */
    val ref: RecipeRef get() = RecipeRef(cookbook.id, summary.id)
}
