/*
 * Backs a recipe-import screen with one state flow. When created, it loads only the cookbooks that
 * report edit rights. Import sets working, imports the URL through the repository, and then stores
 * either the cookbook and new recipe ids or the error; reset clears them.
 */
package com.quadelin.kochbuch.ui.importer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadelin.kochbuch.data.CookbookRepository
import com.quadelin.kochbuch.data.model.CookbookConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ImportRecipeViewModel(private val repo: CookbookRepository) : ViewModel() {

    data class State(
        val cookbooks: List<CookbookConfig> = emptyList(),
        val working: Boolean = false,
        val error: Throwable? = null,
        val imported: Pair<String, String>? = null  // cookbookId, recipeId
    )

    val state = MutableStateFlow(State())

    init {
        viewModelScope.launch {
            val all = repo.allCookbooks()
            // Nur Cookbooks mit Edit-Rechten anbieten
            val editable = all.filter { cb ->
                runCatching { repo.capabilities(cb.id).canEdit }.getOrDefault(false)
            }
            state.update { it.copy(cookbooks = editable) }
        }
    }

    fun `import`(cookbookId: String, url: String) {
        state.update { it.copy(working = true, error = null) }
        viewModelScope.launch {
            try {
                val r = repo.importFromUrl(cookbookId, url)
                state.update { it.copy(working = false, imported = cookbookId to r.id) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                state.update { it.copy(working = false, error = e) }
            }
        }
    }

    fun reset() { state.update { it.copy(error = null, imported = null) } }
}
