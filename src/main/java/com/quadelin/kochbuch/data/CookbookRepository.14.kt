package com.quadelin.kochbuch.data

import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.source.local.LocalRecipeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class CookbookRepository {

    /**
     * All recipes (with ingredients and steps) for the selected cookbooks: for each remote cookbook,
     * the cached summary is compared with the current one and only recipes that are new or changed
     * since they were cached are fetched in full — the result is then written back to the cache.
     */
    suspend fun fullRecipes(
        cookbookIds: List<String>?,
        onProgress: (current: Int, total: Int) -> Unit = { _, _ -> },
    ): List<Pair<CookbookConfig, Recipe>> {
        // A null id list selects every cookbook.
        val configs = allCookbooks().filter { cookbookIds == null || it.id in cookbookIds }
        val result = mutableListOf<Pair<CookbookConfig, Recipe>>()
        for (config in configs) {
            val s = runCatching { source(config.id) }.getOrNull() ?: continue
            if (s is LocalRecipeSource) {
                s.allRecipes().forEach { result += config to it }
                continue
            }
            val summaries = runCatching { summaries(config.id).recipes }.getOrNull().orEmpty()
            val cached = cache(config.id).recipes
            val missing = summaries.filter { summary ->
                val entry = cached[summary.id]
                val upToDate = entry != null &&
                    (summary.dateModified == null || entry.dateModified == null || summary.dateModified!! <= entry.dateModified!!)
                !upToDate
            }
            // Progress starts at the count already cached.
            var done = summaries.size - missing.size
            onProgress(done, summaries.size)
            // At most FETCH_CONCURRENCY recipes load at once.
            val sem = Semaphore(FETCH_CONCURRENCY)
            val fetched = coroutineScope {
                missing.map { summary ->
                    async {
                        sem.withPermit {
                            runCatching { s.getRecipe(summary.id) }.getOrNull().also {
                                // Failed fetches still advance progress, then drop out as null.
                                onProgress(++done, summaries.size)
                            }
                        }
                    }
                }.awaitAll().filterNotNull()
            }
            if (fetched.isNotEmpty()) updateCache(config.id) { it.copy(recipes = it.recipes + fetched.associateBy { recipe -> recipe.id }) }
            val all = cache(config.id).recipes
            // Output follows summary order, so cached recipes missing from the summaries are left
            // out. If the summary fetch failed, this cookbook contributes nothing.
            summaries.forEach { all[it.id]?.let { recipe -> result += config to recipe } }
        }
        return result
    }

    companion object {
        // Maximum number of recipes fetched at the same time.
        private const val FETCH_CONCURRENCY = 4
    }
}
