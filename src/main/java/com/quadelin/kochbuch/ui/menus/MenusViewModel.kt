package com.quadelin.kochbuch.ui.menus

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quadelin.kochbuch.data.menu.Menu
import com.quadelin.kochbuch.data.menu.MenuService
import com.quadelin.kochbuch.data.menu.sortByPlannedDate

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The menu list plus single-shot create/edit/delete actions. Errors land in [error]. */
class MenusViewModel(private val service: MenuService) : ViewModel() {

    /** Sorted by planned date; `null` until the first list arrives. */
    val menus: StateFlow<List<Menu>?> = service.menus
        .map { it.sortByPlannedDate() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Set only by failed actions; this class never resets it to null.
     */
    val error = MutableStateFlow<Throwable?>(null)

    /** Live-update connection state; `false` until the service reports otherwise. */
    val live: StateFlow<Boolean> = service.liveOverview()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    init {
        // Warm the menu list; failures are ignored.
        viewModelScope.launch { runCatching { service.all() } }
    }

    /** Creates a menu and hands the service's result to [then]. */
    fun create(
        name: String,
        description: String,
        plannedDate: String?,
        persons: Int,
        online: Boolean,
        then: (String) -> Unit,
    ) = act { then(service.create(name, persons, online, description = description, plannedDate = plannedDate)) }

    fun edit(id: String, name: String, description: String, plannedDate: String?) =
        act { service.edit(id, name, description, plannedDate) }

    /**
     * Failures go to error; there is no completion callback.
     */
    fun delete(id: String) = act { service.delete(id) }

    /**
     * Each call launches its own job, so overlapping actions run concurrently and are not ordered.
     * Only Exception is caught; Errors still propagate.
     */
    private fun act(block: suspend () -> Unit): Job = viewModelScope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            // Coroutine cancellation surfaces as this exception; rethrowing keeps a cleared scope
            // from being reported as an error.
            throw e
        } catch (e: Exception) {
            error.value = e
        }
    }
}
