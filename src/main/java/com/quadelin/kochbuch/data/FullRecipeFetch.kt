package com.quadelin.kochbuch.data

import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeSummary
import com.quadelin.kochbuch.data.source.RecipeSource
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlin.jvm.internal.Ref

/**
 * Each fetch holds one semaphore permit, capping how many run at once.
 */
internal suspend fun fetchFullRecipe(
	semaphore: Semaphore,
	source: RecipeSource,
	summary: RecipeSummary,
	repository: CookbookRepository,
	onProgress: ((Int, Int) -> Unit),
	done: Ref.IntRef,
	summaries: List<RecipeSummary>
): Recipe? = semaphore.withPermit {
	// A failed fetch still counts as done and yields null
	val recipe = runCatching { source.getRecipe(summary.id) }.getOrNull()
	// Fetches run concurrently, so the shared counter is only incremented and read while holding
	// the repository's lock.
	val count = synchronized(repository) {
		++done.element
	}
	onProgress(count, summaries.size)
	recipe
}
