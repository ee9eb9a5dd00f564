package com.quadelin.kochbuch.ui.recipes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadelin.kochbuch.data.CookbookRepository
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.model.CookbookRecipe
import com.quadelin.kochbuch.data.search.RecipeFilter
import com.quadelin.kochbuch.data.store.JsonFileStore
import com.quadelin.kochbuch.data.store.ListMode
import com.quadelin.kochbuch.data.store.Settings
import com.quadelin.kochbuch.data.store.SortOrder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State holder for the recipe list — the whole collection ([cookbookId] null) or a single
 * cookbook. Holds search, filters and the grid/list mode.
 */
class RecipeListViewModel(
    /** Null: combined list of all cookbooks; otherwise one cookbook. */
    private val cookbookId: String?,
    private val repo: CookbookRepository,
    private val settings: JsonFileStore<Settings>,
) : ViewModel() {

    /**
     * The default loading = true makes the first frame show a loading state until the first load
     * replaces it.
     */
    data class Loaded(
        val all: List<CookbookRecipe> = emptyList(),
        val errors: List<Pair<CookbookConfig, Throwable>> = emptyList(),
        val loading: Boolean = true,
        /** Refresh running in the background while data is already shown. */
        val refreshing: Boolean = false,
        /** Live loading progress reported by the repository. */
        val progress: List<CookbookRepository.LoadProgress> = emptyList(),
    )

    data class UiState(
        val title: String? = null,
        val loaded: Loaded = Loaded(),
        val filter: RecipeFilter = RecipeFilter(),
        val listMode: ListMode = ListMode.GRID,
        /** Filtered + sorted view list. */
        val visible: List<CookbookRecipe> = emptyList(),
        val categories: List<String> = emptyList(),
        val keywords: List<String> = emptyList(),
        /**
         * Editable cookbooks — all editable ones, or only the current cookbook
         * if it is editable.
         */
        val editableCookbooks: List<CookbookConfig> = emptyList(),
        /** Server config of the current cookbook, if it is a server cookbook. */
        val server: CookbookConfig.Server? = null,
    )

    private val loaded = MutableStateFlow(Loaded())
    private val filter = MutableStateFlow(RecipeFilter())
    /** Title and editable cookbooks, resolved once from the cookbook list. */
    private val meta = MutableStateFlow<Pair<String?, List<CookbookConfig>>>(null to emptyList())

    // Combines loaded recipes, filters, settings and meta into the UI state; the sort order comes
    // from the settings.
    val state: StateFlow<UiState> = combine(loaded, filter, settings.data.filterNotNull(), meta, repo.cookbooks) { l, f, s, m, books ->
        val effectiveFilter = f.copy(sort = s.sortOrder)
        /**
         * The sort order always comes from the settings, so the sort held in the filter flow never
         * reaches the screen. Categories skip blank values and are deduplicated case-sensitively
         * but sorted case-insensitively, so "Soup" and "soup" both appear, next to each other.
         */
        UiState(
            title = m.first,
            loaded = l,
            filter = effectiveFilter,
            listMode = s.listMode,
            visible = effectiveFilter.apply(l.all),
            categories = l.all.map { it.summary.category }.filter { it.isNotBlank() }.distinct()
                .sortedBy { it.lowercase() },
            keywords = l.all.flatMap { it.summary.keywords }.distinct().sortedBy { it.lowercase() },
            editableCookbooks = m.second,
            server = books.firstOrNull { it.id == cookbookId } as? CookbookConfig.Server,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UiState())

    init {
        // The state stays at its UiState() default until the settings have loaded, because the
        // settings stream emits only non-null values.
        viewModelScope.launch { settings.load() }
        // Resolve title and editable targets once.
        viewModelScope.launch {
            val books = repo.allCookbooks().filter { cookbookId == null || it.id == cookbookId }
            // If the capability lookup fails for a cookbook, that cookbook counts as not editable
            // and the other cookbooks are still checked.
            val editable = books.filter { runCatching { repo.capabilities(it.id).canEdit }.getOrDefault(false) }
            // The title is set only for a single cookbook; it stays null if no cookbook has that
            // id.
            meta.value = (if (cookbookId != null) books.firstOrNull()?.name else null) to editable
            // If the result came from the cache, fetch again with a refresh.
            if (load(false)) load(true)
        }
        // Reload whenever a matching cookbook reports a change.
        viewModelScope.launch {
            // Change events reload without forcing a refresh.
            repo.changes.filter { cookbookId == null || it == cookbookId }.collect { load(false) }
        }
    }

    /** Reloads with a forced refresh. */
    fun refresh() = viewModelScope.launch { load(true) }

    /**
     * Loads the recipe summaries; returns whether the result came from the cache.
     */
    private suspend fun load(refresh: Boolean): Boolean {
        // Only mark as refreshing when data is already shown.
        loaded.update { it.copy(refreshing = refresh && !it.loading) }
        val r = repo.summariesOf(cookbookId?.let { listOf(it) }, refresh) { p ->
            loaded.update { it.copy(progress = p) }
        }
        // Replace the data instead of merging it.
        loaded.value = Loaded(r.recipes, r.errors, loading = false, refreshing = false)
        return r.fromCache
    }

    fun setQuery(q: String) = filter.update { it.copy(query = q) }
    fun toggleCategory(c: String) = filter.update { it.copy(categories = it.categories.toggle(c)) }
    fun toggleKeyword(k: String) = filter.update { it.copy(keywords = it.keywords.toggle(k)) }
    fun setMaxMinutes(m: Int?) = filter.update { it.copy(maxMinutes = m) }

    /** The sort order is stored in [Settings]. */
    fun setSort(sort: SortOrder) = viewModelScope.launch { settings.update { it.copy(sortOrder = sort) } }
    /**
     * Only the sort survives, and the visible order comes from the settings anyway.
     */
    fun clearFilters() = filter.update { RecipeFilter(sort = it.sort) }

    /** Stores the grid/list mode in [Settings]. */
    fun setListMode(mode: ListMode) = viewModelScope.launch { settings.update { it.copy(listMode = mode) } }

    /**
     * This always builds a new set, so the filter data class compares unequal and the state
     * updates. For example, {a}.toggle(b) gives {a, b}, and {a}.toggle(a) gives {}.
     */
    private fun <T> Set<T>.toggle(v: T): Set<T> = if (contains(v)) this - v else this + v
}
