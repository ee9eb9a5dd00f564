package com.quadelin.kochbuch.data

import com.quadelin.kochbuch.data.model.CookbookRecipe
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

class CookbookRepository {

    /** Emits a cookbook id whenever that cookbook's recipe set changed. */
    private val _changes = MutableSharedFlow<String>(extraBufferCapacity = 16)

    /**
     * Summaries for one cookbook.
     *
     * Local cookbooks are always listed directly. Remote cookbooks use the
     * cache unless [refresh]; a fetch emits the cookbook id on [_changes] when
     * the recipe set changed, and a failed fetch falls back to the cached
     * summaries when there are any.
     */
    suspend fun summaries(
        cookbookId: String,
        refresh: Boolean = false,
        onBytes: (received: Long, total: Long) -> Unit = { _, _ -> },
    ): SummaryResult {
        val source = source(cookbookId)
        if (source.capabilities.isLocal) return SummaryResult(source.listRecipes(), fromCache = false)

        val cache = cache(cookbookId)
        val existing = cache.summaries
        if (!refresh && existing != null) return SummaryResult(existing, fromCache = true)

        fun fallback(cause: Exception): SummaryResult {
            // With nothing cached, the original failure propagates instead of an empty result.
            val cached = cache.summaries ?: throw cause
            return SummaryResult(cached, fromCache = true, error = cause)
        }

        val summaries = try {
            source.listRecipes(onBytes)
        } catch (e: Exception) {
            return fallback(e)
        }
        // Only ids are compared, so edited summaries with the same ids do not count as a change;
        // with no cached summaries, null never equals a set, so a first fetch always counts.
        val changed = existing?.map { it.id }?.toSet() != summaries.map { it.id }.toSet()
        return try {
            updateCache(cookbookId) { entry ->
                // Keep parsed bodies only for recipes that still exist.
                val recipes = entry.recipes.filterKeys { id -> summaries.any { it.id == id } }
                entry.copy(summaries = summaries, recipes = recipes)
            }
            // Emits only after the cache update succeeded, so listeners never see a change before
            // the cache holds it.
            if (changed) _changes.tryEmit(cookbookId)
            SummaryResult(summaries, fromCache = false)
        } catch (e: Exception) {
            fallback(e)
        }
    }

    /**
     * Loads the given cookbooks (all of them when [cookbookIds] is null) in
     * parallel, reporting progress through [onProgress]. Failed loads and
     * cache fallbacks both contribute their errors.
     */
    suspend fun summariesOf(
        cookbookIds: List<String>?,
        refresh: Boolean = false,
        onProgress: (List<LoadProgress>) -> Unit = {},
    ): MultiResult = coroutineScope {
        val all = allCookbooks().filter { cookbookIds == null || it.id in cookbookIds }
        val progress = ConcurrentHashMap<String, LoadProgress>()
        all.forEach { progress[it.id] = LoadProgress(it) }
        // Progress is listed in the order of all cookbooks, not in completion order.
        fun publish() = onProgress(all.mapNotNull { progress[it.id] })
        publish()

        val results = all.map { cookbook ->
            async {
                val outcome = runCatching { summaries(cookbook.id, refresh) }
                // Marked done on failure too, since runCatching turns errors into the outcome.
                progress[cookbook.id]!!.done = true
                publish()
                cookbook to outcome
            }
        }.awaitAll()

        val recipes = results.flatMap { (cookbook, outcome) ->
            outcome.getOrNull()?.recipes.orEmpty().map { CookbookRecipe(cookbook, it) }
        }
        // A cookbook appears here at most once: either its load threw, or it returned a cache
        // fallback carrying an error.
        val errors = results.mapNotNull { (cookbook, outcome) ->
            outcome.exceptionOrNull()?.let { cookbook to it }
        } + results.mapNotNull { (cookbook, outcome) ->
            outcome.getOrNull()?.error?.let { cookbook to it }
        }
        MultiResult(recipes, errors, results.any { it.second.getOrNull()?.fromCache == true })
    }

}
