package com.quadelin.kochbuch.ui.shopping

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadelin.kochbuch.data.CookbookRepository
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.data.shopping.ShoppingItem
import com.quadelin.kochbuch.data.shopping.ShoppingRecipe
import com.quadelin.kochbuch.data.shopping.ShoppingService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Drives one shopping list ([listId] fixed by construction). Every edit runs
 * through [act], so a failing [ShoppingService] call ends up in [error].
 */
class ShoppingListViewModel(
    private val listId: String,
    private val service: ShoppingService,
    private val cookbooks: CookbookRepository,
) : ViewModel() {

    /** State of this list; null until the service first emits. */
    val state: StateFlow<ShoppingService.ListState?> =
        service.observe(listId).stateIn(
            viewModelScope, SharingStarted.WhileSubscribed(5_000), null,
        )

    /**
     * Holds the last exception caught by act; nothing in this class sets it back to null, so a
     * later successful edit leaves an earlier error in place.
     */
    val error = MutableStateFlow<Throwable?>(null)

    /**
     * For each recipe this list refers to, the ref given by
     * [CookbookRepository.accessibleRef]. Recomputed when the list's recipes
     * or the cookbooks change.
     */
    val recipeAccess = MutableStateFlow<Map<RecipeRef, RecipeRef?>>(emptyMap())

    init {
        // Collects for the whole life of viewModelScope, so recipeAccess follows both the list and
        // the cookbooks.
        viewModelScope.launch {
            // A null state gives an empty list, so recipeAccess becomes an empty map. distinct()
            // collapses recipes sharing a ref: two recipes with ref A give one key.
            // distinctUntilChanged skips item-only edits, while combine still reruns on each
            // cookbooks emission. collectLatest cancels an unfinished recompute when new refs
            // arrive.
            state.map { it?.list?.recipes?.map(ShoppingRecipe::ref)?.distinct().orEmpty() }
                .distinctUntilChanged()
                .combine(cookbooks.cookbooks) { refs, _ -> refs }
                .collectLatest { refs ->
                    recipeAccess.value = refs.associateWith { cookbooks.accessibleRef(it) }
                }
        }
    }

    /**
     * Blank or whitespace-only text still launches a coroutine but makes no service call.
     */
    fun add(text: String) = act { if (text.isNotBlank()) service.addText(listId, text) }
    /**
     * The new value is the negation of the passed item's checked flag, not of the list's current
     * state.
     */
    fun toggle(item: ShoppingItem) = act { service.setChecked(listId, item.id, !item.checked) }
    fun editText(item: ShoppingItem, text: String) = act { service.editItemText(listId, item.id, text) }
    fun deleteItem(item: ShoppingItem) = act { service.deleteItem(listId, item.id) }
    fun setGroup(itemIds: Set<String>, group: String) =
        act { service.setGroup(listId, itemIds, group) }
    fun renameGroup(name: String, newName: String) =
        act { service.renameGroup(listId, name, newName) }
    fun removeChecked() = act { service.removeChecked(listId) }
    fun uncheckAll() = act { service.uncheckAll(listId) }
    fun clear() = act { service.clear(listId) }
    fun rename(name: String) = act { service.rename(listId, name) }

    /**
     * then runs only if copy returns non-null, and receives that returned string.
     */
    fun copy(name: String, then: (String) -> Unit) = act {
        service.copy(listId, name)?.let(then)
    }

    fun delete(then: () -> Unit) = act {
        // If delete throws, then is skipped and the exception goes to error.
        service.delete(listId)
        then()
    }

    /**
     * Each call launches its own coroutine and returns its Job, so separate edits may interleave
     * at suspension points.
     */
    private fun act(block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrowing lets cancellation, for example when the ViewModel is cleared, end the
            // coroutine instead of being recorded in error.
            throw e
        } catch (e: Exception) {
            // Only Exception subtypes are stored here.
            error.value = e
        }
    }
}
