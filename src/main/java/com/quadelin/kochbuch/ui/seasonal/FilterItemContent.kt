/*
 * Draws one view-filter chip per list row: the item at the index, cast to ViewFilter, is shown
 * selected when it equals the shared state's value and gets a FilterClick handler.
 */
package com.quadelin.kochbuch.ui.seasonal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class FilterItemContent(
    private val items: List<Any?>,
    private val filterState: MutableState<ViewFilter>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val filter = items[index] as ViewFilter
        val selected = filter == filterState.value
        val onFilterClick =
            remember(filterState, filter) {
                FilterClick(filter, filterState)
            }
        // Only PANTRY gets a leading icon; other filters pass null, so no icon.
        FilterChip(
            selected = selected,
            onClick = onFilterClick,
            label = { FilterLabel(filter) },
            leadingIcon = if (filter == ViewFilter.PANTRY) { { PantryIcon() } } else null,
        )
    }
}
