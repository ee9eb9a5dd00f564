package com.quadelin.kochbuch.data

import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeSummary
import kotlinx.serialization.Serializable

class CookbookRepository(
) {

    companion object

    /**
     * Defaults let kotlinx.serialization decode input missing either field; absent summaries stay
     * null, not empty.
     */
    @Serializable
    private data class RemoteCache(
        val summaries: List<RecipeSummary>? = null,
        val recipes: Map<String, Recipe> = emptyMap(),
    )

    data class SummaryResult(
        val recipes: List<RecipeSummary>,
        val fromCache: Boolean,
        val error: Throwable? = null,
    )
}
