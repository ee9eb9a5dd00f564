/*
 * Shows a modal bottom sheet that creates or edits one seasonal ingredient. The ingredient's
 * fields are copied into local state and edited through two text fields, category chips and two
 * month pickers. Nothing reaches the caller until Save builds a copy of the original with the
 * edited values and passes it to onSave. Cancel and dismissal drop the edits. Deleting needs a
 * second confirmation dialog, which is only composed when a delete callback exists.
 */
package com.quadelin.kochbuch.ui.seasonal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.model.IngredientCategory
import com.quadelin.kochbuch.data.model.SeasonalIngredient
import com.quadelin.kochbuch.ui.components.ConfirmDialog

/**
 * Edits a copy of [ingredient]; a blank id means a new entry. [onSave] gets the edited copy (the
 * pantry flag is kept), [onDelete] is asked for after a confirmation and is null for new entries.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SeasonalEditSheet(
    ingredient: SeasonalIngredient,
    onDismiss: () -> Unit,
    onSave: (SeasonalIngredient) -> Unit,
    onDelete: (() -> Unit)?,
) {
    // Keying remember on ingredient resets every field when the caller passes a different
    // ingredient, so edits from the previous one are not carried over.
    var name by remember(ingredient) { mutableStateOf(ingredient.name) }
    // Aliases are edited as one comma-separated string: for example, [Lauch, Porree] becomes
    // "Lauch, Porree". They are split back into a list on save.
    var aliases by remember(ingredient) { mutableStateOf(ingredient.aliases.joinToString(", ")) }
    var category by remember(ingredient) { mutableStateOf(ingredient.category) }
    var season by remember(ingredient) { mutableStateOf(ingredient.seasonMonths) }
    var storage by remember(ingredient) { mutableStateOf(ingredient.storageMonths) }
    // This can only become true through the Delete button, which exists only when onDelete is
    // non-null.
    var confirmDelete by remember { mutableStateOf(false) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(if (ingredient.id.isBlank()) R.string.add_ingredient else R.string.edit_ingredient),
                style = MaterialTheme.typography.titleLarge,
            )
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.name)) },
                placeholder = { Text(stringResource(R.string.add_ingredient_hint)) },
                singleLine = true,
            )
            OutlinedTextField(
                value = aliases,
                onValueChange = { aliases = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.aliases)) },
                supportingText = { Text(stringResource(R.string.aliases_hint)) },
            )
            Text(stringResource(R.string.category), style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each IngredientCategory entry gets one chip. A click replaces the category, so
                // exactly one chip is selected at a time.
                IngredientCategory.entries.forEach { c ->
                    FilterChip(
                        selected = category == c,
                        onClick = { category = c },
                        label = { CategoryLabel(c) },
                        leadingIcon = { CategoryIcon(c) },
                    )
                }
            }
            Text(stringResource(R.string.months), style = MaterialTheme.typography.titleSmall)
            Text(
                stringResource(R.string.months_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Season and storage are independent sets. Each picker returns a new set, which
            // replaces that state.
            MonthPicker(stringResource(R.string.legend_season), season) { season = it }
            MonthPicker(stringResource(R.string.legend_storage), storage) { storage = it }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (onDelete != null) {
                    TextButton(onClick = { confirmDelete = true }) { Text(stringResource(R.string.delete)) }
                }
                // The weighted spacer pushes Cancel and Save to the end of the row and leaves
                // Delete, when shown, at the start.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
                Button(
                    enabled = name.isNotBlank(),
                    onClick = {
                        onSave(
                            ingredient.copy(
                                name = name.trim(),
                                category = category,
                                aliases = aliases.split(',').map { it.trim() }.filter { it.isNotEmpty() },
                                seasonMonths = season,
                                storageMonths = storage,
                            )
                        )
                    },
                ) { Text(stringResource(R.string.save)) }
            }
        }
    }

    // This dialog is composed outside the sheet, so it appears on top of it. The null check lets
    // onDelete be passed on as a non-null callback.
    if (confirmDelete && onDelete != null) {
        ConfirmDialog(
            title = stringResource(R.string.delete_ingredient_title),
            text = stringResource(R.string.delete_ingredient_text),
            confirmLabel = stringResource(R.string.delete),
            onConfirm = onDelete,
            onDismiss = { confirmDelete = false },
        )
    }
}

/** Twelve month chips under [title]; an empty or full set is named as such. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MonthPicker(title: String, months: Set<Int>, onChange: (Set<Int>) -> Unit) {
    // An empty set adds the no-season text to the title, all twelve months add the all-year text,
    // and any other count shows the title alone.
    val summary = when (months.size) {
        0 -> " · " + stringResource(R.string.no_season)
        12 -> " · " + stringResource(R.string.all_year)
        else -> ""
    }
    Text(title + summary, style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Months run from 1 to 12, one chip each, in calendar order.
        for (m in 1..12) {
            FilterChip(
                selected = m in months,
                onClick = { onChange(if (m in months) months - m else months + m) },
                label = { MonthLabel(m) },
            )
        }
    }
}
