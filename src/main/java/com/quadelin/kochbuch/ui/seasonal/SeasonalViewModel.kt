/*
 * Exposes the repository's ingredient flow as screen state and forwards each edit to the
 * repository in its own coroutine in the view model's scope, returning that Job.
 */
package com.quadelin.kochbuch.ui.seasonal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadelin.kochbuch.data.model.SeasonalIngredient
import com.quadelin.kochbuch.data.seasonal.SeasonalRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SeasonalViewModel(private val repo: SeasonalRepository) : ViewModel() {

    /**
     * Holds null until the repository flow first emits, then keeps collecting for five seconds
     * after the last subscriber stops.
     */
    val items = repo.ingredients
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    init { viewModelScope.launch { repo.all() } }

    fun save(item: SeasonalIngredient): Job = viewModelScope.launch { repo.upsert(item) }
    fun delete(id: String): Job             = viewModelScope.launch { repo.delete(id) }
    fun setPantry(id: String, value: Boolean): Job = viewModelScope.launch { repo.setPantry(id, value) }
    fun reset(): Job                        = viewModelScope.launch { repo.resetToDefaults() }
}
