/*
 * Fetches full recipes for the missing summaries in parallel, with the shared semaphore limiting
 * how many run at once, and returns those that loaded.
 */
package com.quadelin.kochbuch.data

import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeSummary
import com.quadelin.kochbuch.data.source.RecipeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlin.jvm.internal.Ref

private suspend fun fetchMissingRecipes(
	missing: List<RecipeSummary>,
	semaphore: Semaphore,
	source: RecipeSource,
	repository: CookbookRepository,
	onProgress: ((Int, Int) -> Unit),
	done: Ref.IntRef,
	summaries: List<RecipeSummary>
): List<Recipe> = coroutineScope {
	// Progress is counted in done against summaries.size rather than missing.size, and null
	// results are dropped, so the list may be shorter than missing.
	missing.map { summary ->
		async {
			fetchFullRecipe(semaphore, source, summary, repository, onProgress, done, summaries)
		}
	}.awaitAll().filterNotNull()
}
