/*
 * Draws one month chip per row: the item at the index, cast to Int, is selected when it equals the
 * shared month state and gets a MonthClick handler keyed on state and month.
 */
package com.quadelin.kochbuch.ui.seasonal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/**
 * currentMonth is fixed at construction and used only for the outline check.
 */
internal class MonthItemContent(
    private val items: List<Any?>,
    private val monthState: MutableState<Int>,
    private val currentMonth: Int,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val month = items[index] as Int
        val selected = month == monthState.value
        val onMonthClick =
            remember(monthState, month) {
                MonthClick(month, monthState)
            }
        FilterChip(
            selected = selected,
            onClick = onMonthClick,
            label = { MonthLabel(month) },
            // Outline the current month while another month is selected.
            border =
                if (month == currentMonth && month != monthState.value) {
                    // With currentMonth 5 and state 3, chip 5 gets this outline; once state is 5,
                    // it gets null.
                    BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
                } else {
                    null
                },
        )
    }
}
