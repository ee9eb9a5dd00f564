package com.quadelin.kochbuch.ui.recipe

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadelin.kochbuch.data.CookbookRepository
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeRef
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs [RecipeEditScreen]. Holds the editable form of one recipe ([recipeId] null →
 * a new, unsaved recipe) plus the cookbook's capabilities (image upload or not), and
 * writes back through the repository.
 */
class RecipeEditViewModel(
    private val cookbookId: String,
    private val recipeId: String?,
    private val repo: CookbookRepository,
) : ViewModel() {

    data class State(
        val loading: Boolean = true,
        /** The downloaded recipe (empty for a new one) — carries the fields this form edits. */
        val base: Recipe = Recipe(),
        /** [base] as a clean form — drives [dirty]. */
        val initial: RecipeForm = RecipeForm(),
        val form: RecipeForm = RecipeForm(),
        /** Whether the cookbook accepts image uploads. */
        val supportsImageUpload: Boolean = false,
        /** Categories in use across this cookbook, for the picker's presets. */
        val categories: List<String> = emptyList(),
        val saving: Boolean = false,
        val error: Throwable? = null,
        /** Set once a save succeeds — the id of the saved recipe. */
        val savedId: String? = null,
    ) {
        /** Form edits since the last load. */
        val dirty: Boolean get() = form != initial
    }

    val state = MutableStateFlow(State())

    init {
        viewModelScope.launch {
            try {
                val base = recipeId?.let { repo.recipe(RecipeRef(cookbookId, it)) } ?: Recipe()
                val form = RecipeForm.from(base)
                // Best-effort: a failed listing just loses the category suggestions.
                val categories = runCatching { repo.summaries(cookbookId).recipes.map { it.category } }
                    .getOrDefault(emptyList())
                    .filter { it.isNotBlank() }
                    .distinct()
                    .sorted()
                // Unlike the category listing, a failed capabilities lookup fails the whole load.
                val caps = repo.capabilities(cookbookId)
                // Replaces the whole state, so any edit made before loading finished is dropped.
                state.value = State(
                    loading = false,
                    base = base,
                    initial = form,
                    form = form,
                    supportsImageUpload = caps.supportsImageUpload,
                    categories = categories,
                )
            } catch (e: Exception) {
                // On failure, base and form keep their empty defaults.
                state.update { it.copy(loading = false, error = e) }
            }
        }
    }

    /** Applies one keystroke/toggle to the form. */
    fun edit(transform: (RecipeForm) -> RecipeForm) {
        state.update { it.copy(form = transform(it.form)) }
    }

    /** Saves the form; ignored while the name is blank or a save is already running. */
    fun save() {
        val s = state.value
        // The saving flag stops a second tap from starting a parallel save.
        if (s.form.name.isBlank() || s.saving) return
        state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            try {
                // Uses the snapshot taken when save was called, so edits made while saving are not
                // part of this write. Applying onto base keeps the recipe fields this form does
                // not edit.
                val recipe = s.form.applyTo(s.base)
                val saved = repo.save(cookbookId, recipe)
                state.update { it.copy(saving = false, savedId = saved.id) }
            } catch (e: Exception) {
                state.update { it.copy(saving = false, error = e) }
            }
        }
    }
}
