/*
 * Loads one recipe for a detail screen and publishes the result through a single state flow.
 * Loading starts on creation and runs again whenever the repository reports a change to the
 * recipe's cookbook. Each load resolves an accessible ref, then fetches the recipe, its cookbook
 * and the edit and delete rights. It also marks ingredient lines that match produce in season this
 * month.
 */
package com.quadelin.kochbuch.ui.recipe

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadelin.kochbuch.data.CookbookRepository
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.data.model.SeasonalIngredient
import com.quadelin.kochbuch.data.search.IngredientMatcher
import com.quadelin.kochbuch.data.seasonal.SeasonalRepository
import com.quadelin.kochbuch.data.source.SourceException
import com.quadelin.kochbuch.data.text.Markdown
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RecipeDetailViewModel(
    private val ref: RecipeRef,
    private val repo: CookbookRepository,
    private val seasonal: SeasonalRepository,
) : ViewModel() {

    data class State(
        val ref: RecipeRef? = null,
        val recipe: Recipe? = null,
        val cookbook: CookbookConfig? = null,
        val canEdit: Boolean = false,
        val canDelete: Boolean = false,
        val error: Throwable? = null,
        val loading: Boolean = true,
        /** Ingredient line indices mapped to the seasonal ingredient that is
         *  in season this month and matches the line. */
        val seasonalLines: Map<Int, SeasonalIngredient> = emptyMap(),
    )

    val state = MutableStateFlow(State())

    init {
        load()
        viewModelScope.launch {
            // Reload whenever the recipe's cookbook changes.
            repo.changes
                .filter { it == (state.value.ref ?: ref).cookbookId }
                .collect { load() }
        }
    }

    fun load(): Job = viewModelScope.launch {
        state.update { it.copy(loading = true) }
        try {
            // Resolve the ref the user can access; fail when there is none.
            val resolved = repo.accessibleRef(ref) ?: throw SourceException.NoAccess()
            val recipe = repo.recipe(resolved)
            // Null when no listed cookbook has the resolved id.
            val cookbook = repo.allCookbooks()
                .firstOrNull { it.id == resolved.cookbookId }
            // Building a new State instead of copying the old one clears any error left by an
            // earlier failed load.
            state.value = State(
                ref = resolved,
                recipe = recipe,
                cookbook = cookbook,
                canEdit = repo.canEditRecipe(resolved),
                canDelete = repo.canDeleteRecipe(resolved),
                seasonalLines = seasonalLines(recipe),
                loading = false,
            )
        } catch (e: Exception) {
            // Copying keeps the recipe from an earlier load, so the screen can show that older
            // data next to the error.
            state.update { it.copy(error = e, loading = false) }
        }
    }

    private suspend fun seasonalLines(recipe: Recipe): Map<Int, SeasonalIngredient> {
        val month = LocalDate.now().monthValue
        val catalog = seasonal.all()
        val allTerms = IngredientMatcher.termsFor(catalog)
        // Skip ingredients that are in season in all twelve months.
        val inSeason = catalog
            .filter { month in it.seasonMonths && it.seasonMonths.size < 12 }
            .map { it to allTerms.getValue(it.id) }
        // Indices are taken before headings are dropped, so they point into the full ingredient
        // list: with a heading at 0 and a matching line at 1, the key is 1. Each line maps to the
        // first in-season catalog entry whose terms match it.
        return recipe.ingredients.withIndex()
            .filterNot { (_, line) -> Markdown.isHeading(line) }
            .mapNotNull { (index, line) ->
                inSeason
                    .firstOrNull { (_, terms) -> IngredientMatcher.matches(line, terms) }
                    ?.let { index to it.first }
            }
            .toMap()
    }
}
