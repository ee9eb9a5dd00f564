/*
 * Supplies small pieces for the seasonal chips: click handlers that each write one fixed value
 * into a shared MutableState, and composables that draw a chip's label text or leading icon. Each
 * click object captures its value and the state when it is built, so invoking it later selects
 * that value, and any chip whose selected flag reads the same state redraws.
 */
package com.quadelin.kochbuch.ui.seasonal

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Kitchen
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.model.IngredientCategory

/** Chip pieces called by CategoryItemContent, FilterItemContent and MonthItemContent. */
internal class CategoryClick(
    private val category: IngredientCategory,
    private val categoryState: MutableState<IngredientCategory>,
) : () -> Unit {
    /**
     * Clicking the chip that is already selected writes the same value again, so a chip never
     * toggles itself off.
     */
    override fun invoke() {
        categoryState.value = category
    }
}

@Composable
internal fun CategoryLabel(category: IngredientCategory) {
    Text(categoryLabel(category))
}

@Composable
internal fun CategoryIcon(category: IngredientCategory) {
    // The null content description makes the icon decorative, since the label carries the meaning;
    // IconSize matches the chip's leading-icon slot.
    Icon(category.icon(), null, Modifier.size(FilterChipDefaults.IconSize))
}

internal class FilterClick(
    private val filter: ViewFilter,
    private val filterState: MutableState<ViewFilter>,
) : () -> Unit {
    override fun invoke() {
        filterState.value = filter
    }
}

@Composable
internal fun FilterLabel(filter: ViewFilter) {
    Text(
        stringResource(
            when (filter) {
                ViewFilter.AVAILABLE -> R.string.filter_available
                ViewFilter.ALL -> R.string.filter_all
                ViewFilter.PANTRY -> R.string.filter_pantry
            }
        )
    )
}

@Composable
internal fun PantryIcon() {
    Icon(Icons.Outlined.Kitchen, null, Modifier.size(FilterChipDefaults.IconSize))
}

internal class MonthClick(
    private val month: Int,
    private val monthState: MutableState<Int>,
) : () -> Unit {
    /**
     * Months are handled as plain Ints, so this object stores whatever number it is given without
     * checking it.
     */
    override fun invoke() {
        monthState.value = month
    }
}

@Composable
internal fun MonthLabel(month: Int) {
    Text(monthName(month))
}
