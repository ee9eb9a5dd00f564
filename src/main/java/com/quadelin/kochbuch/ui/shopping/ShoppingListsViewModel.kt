/*
 * Exposes the service's shopping lists and live flag as state flows, and runs each list change in
 * the view model's scope. Every change goes through one wrapper that stores a failure in error
 * rather than letting it escape, while cancellation still propagates.
 */
package com.quadelin.kochbuch.ui.shopping

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quadelin.kochbuch.data.shopping.ShoppingList
import com.quadelin.kochbuch.data.shopping.ShoppingService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ShoppingListsViewModel(private val service: ShoppingService) : ViewModel() {

  /**
   * Null until the service's flow first emits, so the UI can tell loading apart from an empty
   * list; the upstream stays collected for 5 seconds after the last subscriber leaves.
   */
  val lists: StateFlow<List<ShoppingList>?> =
      service.lists.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

  // Set when a mutation fails.
  val error = MutableStateFlow<Throwable?>(null)

  // Whether the overview is currently observed live.
  val live: StateFlow<Boolean> =
      service
          .liveOverview()
          .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

  init {
    // Loads all lists once on creation; a failure is ignored.
    viewModelScope.launch { runCatching { service.all() } }
  }

  /**
   * Hands the string returned by service.create to then, which runs only if creation succeeds.
   */
  fun create(name: String, online: Boolean, then: (String) -> Unit) =
      act { then(service.create(name, online)) }

  fun copy(id: String, name: String) = act { service.copy(id, name) }

  fun rename(id: String, name: String) = act { service.rename(id, name) }

  fun delete(id: String) = act { service.delete(id) }

  private fun act(block: suspend () -> Unit) =
      viewModelScope.launch {
        try {
          block()
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          error.value = e
        }
      }
}
