package com.quadelin.kochbuch.data.source

import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeSummary

/**
 * A backend that can enumerate and read recipes, and optionally import, save and delete them.
 * Check the corresponding [Capabilities] flag to discover what a given source supports.
 */
interface RecipeSource {

    /** Summaries of every recipe the source exposes. */
    suspend fun listRecipes(): List<RecipeSummary>

    /**
     * Same as [listRecipes], but reports download progress while the listing streams in, so callers
     * can drive a progress bar. [onBytes] receives `(bytesRead, totalBytesOrNull)` and may fire
     * before the suspend function returns. The default ignores the callback and calls [listRecipes].
     */
    suspend fun listRecipes(onBytes: (Long, Long?) -> Unit): List<RecipeSummary> = listRecipes()

    /** Fully-hydrated recipe including steps, ingredients, and nutrition. */
    @Throws(SourceException.NotFound::class)
    suspend fun getRecipe(id: String): Recipe

    /**
     * Import a recipe from [url], returning a recipe that does not exist yet. Null means the import
     * produced nothing. The default returns null.
     */
    suspend fun importFromUrl(url: String): Recipe? = null

    /** Quick connectivity/credential check. */
    suspend fun testConnection() {
        // The listing is discarded. Any exception from listRecipes propagates as the failure, and
        // the check costs a full listing.
        listRecipes() // any successful round-trip proves the connection works
    }

    /** Which optional operations this source can perform. [Capabilities.isLocal] marks the
     *  on-device source. */
    val capabilities: Capabilities

    /**
     * The default saveRecipe/deleteRecipe ignore these flags and always throw ReadOnly. A source
     * reporting canEdit must override both.
     */
    data class Capabilities(val canEdit: Boolean, val supportsImageUpload: Boolean, val isLocal: Boolean)

    /**
     * Create or overwrite a recipe with [recipe]'s values; returns the saved recipe. Read-only
     * sources throw [SourceException.ReadOnly].
     */
    suspend fun saveRecipe(recipe: Recipe): Recipe = throw SourceException.ReadOnly()

    /** Delete a recipe. Read-only sources throw [SourceException.ReadOnly]. */
    suspend fun deleteRecipe(id: String): Unit = throw SourceException.ReadOnly()
}
