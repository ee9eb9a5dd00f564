package com.quadelin.kochbuch.ui.ingredients

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadelin.kochbuch.data.CookbookRepository
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.SeasonalIngredient
import com.quadelin.kochbuch.data.search.IngredientMatcher
import com.quadelin.kochbuch.data.seasonal.SeasonalRepository
import java.time.LocalDate
import java.util.IdentityHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Sucht Rezepte nach Zutaten. Die vollständigen Rezepte aller Kochbücher werden erst bei Bedarf
 * geladen ([ensureLoaded]) und nach Kochbuch-Änderungen neu geladen ([reload]).
 */
class IngredientSearchViewModel(
    preset: String?,
    presetMonth: Int?,
    private val repo: CookbookRepository,
    private val seasonal: SeasonalRepository,
) : ViewModel() {

    /** Gewählte Zutat – Katalog-Vorschlag oder freier Text, jeweils mit ausschließen-Schalter. */
    data class Selected(val term: IngredientMatcher.SearchTerm, val catalogId: String? = null)

    data class LoadState(val loading: Boolean = false, val done: Int = 0, val total: Int = 0)

    data class Results(
        val matches: List<Pair<CookbookConfig, IngredientMatcher.Match>> = emptyList(),
        val searched: Boolean = false,
    )

    data class UiState(
        val query: String = "",
        val suggestions: List<SeasonalIngredient> = emptyList(),
        val selected: List<Selected> = emptyList(),
        val mode: IngredientMatcher.Mode = IngredientMatcher.Mode.ALL, // ALL = UND, ANY = ODER
        val cookbooks: List<CookbookConfig> = emptyList(),
        val scope: Set<String>? = null, // null = alle Sammlungen
        val load: LoadState = LoadState(),
        val results: Results = Results(),
        val pantryCount: Int = 0,
        val seasonCount: Int = 0,
    )

    /** Zusammenfassung der Eingaben für den UI-Zustand ([combine] nimmt höchstens 5 Flows). */
    private data class Inputs(
        val query: String,
        val selected: List<Selected>,
        val mode: IngredientMatcher.Mode,
        val scope: Set<String>?,
        val load: LoadState,
    )

    private val query = MutableStateFlow("")
    private val selected = MutableStateFlow<List<Selected>>(emptyList())
    private val mode = MutableStateFlow(IngredientMatcher.Mode.ALL)
    private val scope = MutableStateFlow<Set<String>?>(null)
    private val load = MutableStateFlow(LoadState())

    // null = noch nicht geladen; sonst jedes Rezept mit seinem Kochbuch.
    private val recipes = MutableStateFlow<List<Pair<CookbookConfig, Recipe>>?>(null)

    /** Laufender Lade-Vorgang, siehe [ensureLoaded]. */
    private var loadJob: Job? = null

    /** Cache der Suchbegriffe, neu berechnet nur wenn der Katalog eine andere Liste ist. */
    private var termCache: Pair<List<SeasonalIngredient>, Map<String, IngredientMatcher.SearchTerm>>? = null

    // Die Ergebnis-Berechnung (combine + filter + search) hängt nicht von der Eingabe im
    // Suchfeld ab und läuft daher nicht bei jedem Tastenanschlag neu.
    private val results: Flow<Results> = combine(
        recipes, selected, mode, scope,
    ) { all, sel, m, scp ->
        if (all == null || sel.isEmpty()) {
            // searched is true only once recipes are loaded and at least one term is chosen, so an
            // unloaded or empty search shows nothing rather than "no matches".
            Results(searched = all != null && sel.isNotEmpty())
        } else {
            val scoped = all.filter { scp == null || it.first.id in scp }
            // Keyed by object identity so that two recipes that compare equal but sit in different
            // cookbooks each keep their own cookbook; getValue throws unless search returns the
            // very instances passed in.
            val byRecipe = scoped.associateByTo(IdentityHashMap(), { it.second }, { it.first })
            val matched = IngredientMatcher.search(scoped.map { it.second }, sel.map { it.term }, m)
            Results(matches = matched.map { byRecipe.getValue(it.recipe) to it }, searched = true)
        }
    }.flowOn(Dispatchers.Default)

    // Die 5 Eingaben werden zu Inputs gebündelt; hier kommen Vorschläge (ohne bereits gewählte
    // Zutaten) und die Zähler für Vorrat und Saison hinzu.
    val state: StateFlow<UiState> = combine(
        combine(query, selected, mode, scope, load, ::Inputs),
        results,
        seasonal.ingredients,
        repo.cookbooks,
    ) { inputs, res, catalog, books ->
        val month = LocalDate.now().monthValue
        // Free-text terms have no catalogId and never hide a suggestion.
        val chosenIds = inputs.selected.mapNotNull { it.catalogId }.toSet()
        UiState(
            query = inputs.query,
            suggestions = suggest(inputs.query, catalog).filter { it.id !in chosenIds },
            selected = inputs.selected,
            mode = inputs.mode,
            cookbooks = books,
            scope = inputs.scope,
            load = inputs.load,
            results = res,
            pantryCount = catalog.count { it.inPantry },
            seasonCount = catalog.count { month in it.seasonMonths && it.seasonMonths.size < 12 },
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UiState())

    init {
        viewModelScope.launch {
            repo.allCookbooks()
            val catalog = seasonal.all()
            // Fills termCache so the toSelected() calls below use the catalog's terms.
            catalogTerms()
            when (preset) {
                // Vorrat: Rezepte, die irgendeine der Zutaten verwenden (ODER).
                "pantry" -> {
                    mode.value = IngredientMatcher.Mode.ANY
                    selected.value =
                        catalog.filter { it.inPantry }.map { it.toSelected() }
                }
                "season" -> {
                    val m = presetMonth ?: LocalDate.now().monthValue
                    mode.value = IngredientMatcher.Mode.ANY
                    // Ingredients listed for all twelve months count as year-round, not seasonal,
                    // and are left out.
                    selected.value = catalog
                        .filter { m in it.seasonMonths && it.seasonMonths.size < 12 }
                        .map { it.toSelected() }
                }
                null -> Unit
                else -> catalog.firstOrNull { it.id == preset }
                    ?.let { selected.value = listOf(it.toSelected()) }
            }
            // Recipes are only fetched when the preset actually selected something.
            if (selected.value.isNotEmpty()) ensureLoaded()
        }
        // Bei Kochbuch-Änderungen wird nur ein bereits geladener Bestand neu geladen.
        viewModelScope.launch {
            // Nothing loaded or loading yet means nothing to refresh; the next search loads fresh
            // data anyway. A running load may have read the cookbooks before the change.
            repo.changes.collect { if (recipes.value != null || loadJob?.isActive == true) reload() }
        }
    }

    fun setQuery(q: String) {
        query.value = q
    }

    fun addCatalog(item: SeasonalIngredient) = viewModelScope.launch {
        catalogTerms() // füllt den Cache für toSelected()
        // Duplicate catalog items are ignored by id; the query is still cleared.
        selected.update { cur -> if (cur.any { it.catalogId == item.id }) cur else cur + item.toSelected() }
        query.value = ""
        ensureLoaded()
    }

    fun addFreeText(text: String) {
        val term = text.trim()
        if (term.isEmpty()) return
        selected.update { cur ->
            if (cur.any { it.term.label.equals(term, true) }) cur
            else cur + Selected(IngredientMatcher.SearchTerm(term, listOf(term)))
        }
        query.value = ""
        ensureLoaded()
    }

    /**
     * An index outside the list leaves it unchanged; the same holds for remove().
     */
    fun toggleExclude(index: Int) =
        selected.update { cur ->
            cur.mapIndexed { i, s -> if (i == index) s.copy(term = s.term.copy(exclude = !s.term.exclude)) else s }
        }

    fun remove(index: Int) = selected.update { cur -> cur.filterIndexed { i, _ -> i != index } }

    fun clear() {
        selected.value = emptyList()
    }

    fun setMode(m: IngredientMatcher.Mode) {
        mode.value = m
    }

    fun toggleScope(id: String) =
        scope.update { cur ->
            val all = state.value.cookbooks.map { it.id }.toSet()
            val current = cur ?: all
            val next = if (id in current) current - id else current + id
            // Selecting every cookbook collapses back to null ("all"). With books a, b, c and
            // scope null, toggling b gives {a, c}; toggling b again gives {a, b, c}, which is
            // stored as null.
            if (next == all) null else next
        }

    fun addPantry() =
        viewModelScope.launch {
            // Each addCatalog runs in its own coroutine and is not awaited, so the mode may switch
            // before all items are in the list.
            seasonal.all().filter { it.inPantry }.forEach { addCatalog(it) }
            mode.value = IngredientMatcher.Mode.ANY
        }

    fun addInSeason() =
        viewModelScope.launch {
            val m = LocalDate.now().monthValue
            // Same seasonal rule as the preset: the current month must be listed and fewer than 12
            // months in total.
            seasonal.all().filter { m in it.seasonMonths && it.seasonMonths.size < 12 }
                .forEach { addCatalog(it) }
            mode.value = IngredientMatcher.Mode.ANY
        }

    /** Lädt die Rezepte neu (nach Kochbuch-Änderungen). */
    fun reload() {
        // Cleared first so the UI falls back to "not loaded" until the new recipes arrive.
        recipes.value = null
        // Ein eventuell noch laufender Lade-Vorgang liest die alten Daten – ihn abbrechen,
        // damit ensureLoaded() einen neuen starten kann.
        loadJob?.cancel()
        loadJob = null
        ensureLoaded()
    }

    /**
     * Lädt die Rezepte nur, wenn noch keine geladen sind und kein Lade-Vorgang läuft, und meldet
     * dabei den Fortschritt über [load].
     */
    private fun ensureLoaded() {
        // Returns while data is present or a load is running, so repeated calls start at most one
        // load.
        if (recipes.value != null || loadJob?.isActive == true) return
        loadJob = viewModelScope.launch {
            load.value = LoadState(loading = true)
            val all = repo.fullRecipes(null) { done, total ->
                load.value = LoadState(loading = true, done = done, total = total)
            }
            recipes.value = all
            // Back to idle with zero progress once the recipes are stored.
            load.value = LoadState()
        }
    }

    /** Suchbegriffe je Katalog-ID, gecacht je Katalog-Liste. */
    private suspend fun catalogTerms(): Map<String, IngredientMatcher.SearchTerm> {
        val catalog = seasonal.all()
        // Compared by reference, so the terms are reused only while seasonal.all() returns the
        // same list instance; an equal but new list rebuilds them.
        termCache?.takeIf { it.first === catalog }?.let { return it.second }
        val map = IngredientMatcher.termsFor(catalog)
        termCache = catalog to map
        return map
    }

    /**
     * Without a cached entry for this id the term falls back to name plus allNames, which is why
     * catalogTerms() runs before any toSelected() call.
     */
    private fun SeasonalIngredient.toSelected(): Selected = Selected(
        term = termCache?.second?.get(id) ?: IngredientMatcher.SearchTerm(name, allNames),
        catalogId = id,
    )

    private fun suggest(q: String, catalog: List<SeasonalIngredient>): List<SeasonalIngredient> {
        val needle = IngredientMatcher.normalize(q)
        // A query that normalizes to empty yields no suggestions.
        if (needle.isEmpty()) return emptyList()
        return catalog
            .filter { ingredient ->
                ingredient.allNames.any { IngredientMatcher.normalize(it).contains(needle) }
            }
            // Namen, die mit der Eingabe beginnen, zuerst
            .sortedBy { if (IngredientMatcher.normalize(it.name).startsWith(needle)) 0 else 1 }
            .take(8)
    }
}
