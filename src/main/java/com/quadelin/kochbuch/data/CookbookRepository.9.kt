package com.quadelin.kochbuch.data

import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.data.source.SourceException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class CookbookRepository(
) {
    internal val _changes = MutableSharedFlow<String>()
    private val _sharedRecipeRoles = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * Resolves a reference to something the user can open, or null if that
     * is not the case. A server recipe outside the user's own cookbooks is
     * mapped to the shared cookbook while it is still shared.
     */
    suspend fun accessibleRef(ref: RecipeRef): RecipeRef? {
        val books = allCookbooks()
        if (books.any { it.id == ref.cookbookId }) return ref
        // Only server refs can be shared
        if (!ref.cookbookId.startsWith("srv:")) return null
        if (books.none { it.id == SHARED_COOKBOOK_ID }) return null
        val known = ref.recipeId in _sharedRecipeRoles.value
        // A recipe already in the role map counts as shared without a server call; a failed lookup
        // counts as not shared.
        val stillShared = known || runCatching {
            summaries(SHARED_COOKBOOK_ID).recipes.any { it.id == ref.recipeId }
        }.getOrDefault(false)
        return if (stillShared) RecipeRef(SHARED_COOKBOOK_ID, ref.recipeId) else null
    }

    /**
     * Full recipe. For remote cookbooks it is loaded from the source and
     * stored in the cache; if loading fails, the cached copy is returned,
     * otherwise the error propagates.
     */
    suspend fun recipe(ref: RecipeRef): Recipe {
        val effective = accessibleRef(ref) ?: throw SourceException.NoAccess()
        // The mapped ref names the shared cookbook, which appears in allCookbooks, so the nested
        // call resolves it unchanged and recursion stops after one level.
        if (effective != ref) return recipe(effective)
        val cookbookId = ref.cookbookId
        val source = source(cookbookId)
        // Local sources are read directly and never cached.
        if (source.capabilities.isLocal) return source.getRecipe(ref.recipeId)
        return try {
            val fresh = source.getRecipe(ref.recipeId)
            updateCache(cookbookId) { c -> c.copy(recipes = c.recipes + (fresh.id to fresh)) }
            fresh
        } catch (e: Exception) {
            cache(cookbookId).recipes[ref.recipeId] ?: throw e
        }
    }

    suspend fun save(cookbookId: String, recipe: Recipe): Recipe {
        val saved = source(cookbookId).saveRecipe(recipe)
        if (!source(cookbookId).capabilities.isLocal) {
            // Summaries stay null when the list was never loaded; otherwise the old entry is
            // removed first so an edited recipe is not listed twice.
            updateCache(cookbookId) { c ->
                c.copy(
                    summaries = c.summaries?.filter { it.id != saved.id }?.plus(saved.toSummary()),
                    recipes = c.recipes + (saved.id to saved),
                )
            }
        }
        // A recipe without an id is new, so the server count grows by one.
        if (recipe.id.isBlank()) adjustServerCount(cookbookId, +1)
        _changes.tryEmit(cookbookId)
        return saved
    }

    companion object {
        const val SHARED_COOKBOOK_ID = "srv:shared"
    }
}
