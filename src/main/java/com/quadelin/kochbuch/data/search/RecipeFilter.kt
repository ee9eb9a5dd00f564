/*
 * Filters cookbook recipes by category, keyword, maximum total time and a free-text query, then
 * sorts the remaining recipes by the chosen order. The query and the searched text both go through
 * IngredientMatcher.normalize before substring matching.
 */
package com.quadelin.kochbuch.data.search

import com.quadelin.kochbuch.data.model.CookbookRecipe
import com.quadelin.kochbuch.data.store.SortOrder

data class RecipeFilter(
    val query: String = "",
    val categories: Set<String> = emptySet(),
    val keywords: Set<String> = emptySet(),
    val maxMinutes: Int? = null,
    val sort: SortOrder = SortOrder.NAME,
) {
    /**
     * True when any criterion narrows the result; a non-default sort alone does not count.
     */
    val isActive: Boolean get() = query.isNotBlank() || categories.isNotEmpty() || keywords.isNotEmpty() || maxMinutes != null

    fun apply(recipes: List<CookbookRecipe>): List<CookbookRecipe> {
        // Empty pieces from repeated spaces are dropped, so an all-space normalized query yields
        // no tokens.
        val tokens = IngredientMatcher.normalize(query).split(' ').filter { it.isNotEmpty() }
        val filtered = recipes.filter { r ->
            val matchesCat = categories.isEmpty() || r.summary.category in categories
            val matchesKw = keywords.isEmpty() || r.summary.keywords.any { it in keywords }
            // Once maxMinutes is set, recipes with unknown time are dropped; with 30, a 30-minute
            // recipe stays but a 31-minute one goes.
            val matchesTime = maxMinutes == null || (r.summary.totalTimeMinutes != null && r.summary.totalTimeMinutes <= maxMinutes)
            // Every query word has to occur in the recipe's name, category, keywords or cookbook name.
            val matchesQuery = if (tokens.isEmpty()) true else {
                val haystack = IngredientMatcher.normalize(
                    listOf(r.summary.name, r.summary.category, r.summary.keywords.joinToString(" "), r.cookbook.name).joinToString(" ")
                )
                // Tokens are matched as substrings of the joined text, not as whole words.
                tokens.all { it in haystack }
            }
            matchesCat && matchesKw && matchesTime && matchesQuery
        }
        return when (sort) {
            SortOrder.NAME -> filtered.sortedBy { it.summary.name.lowercase() }
            // Recipes without a total time sort last.
            SortOrder.TIME -> filtered.sortedBy { it.summary.totalTimeMinutes ?: Int.MAX_VALUE }
            // A missing modification date counts as 0, so those recipes come last.
            SortOrder.RECENT -> filtered.sortedByDescending { it.summary.dateModified ?: 0L }
        }
    }
}
