/*
 * Draws one filter chip per list row: the item at the index, cast to IngredientCategory, is shown
 * selected when it equals the shared state's value and gets a CategoryClick handler.
 */
package com.quadelin.kochbuch.ui.seasonal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quadelin.kochbuch.data.model.IngredientCategory

internal class CategoryItemContent(
    private val items: List<Any?>,
    private val categoryState: MutableState<IngredientCategory>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // A non-IngredientCategory item makes this cast throw ClassCastException.
        val category = items[index] as IngredientCategory
        val selected = category == categoryState.value
        val onCategoryClick =
            remember(categoryState, category) {
                CategoryClick(category, categoryState)
            }
        FilterChip(
            selected = selected,
            onClick = onCategoryClick,
            label = { CategoryLabel(category) },
            leadingIcon = { CategoryIcon(category) },
        )
    }
}
