package com.quadelin.kochbuch.ui.shopping

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.quadelin.kochbuch.data.shopping.ShoppingItem
import com.quadelin.kochbuch.data.shopping.ShoppingList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lazy list body of the shopping list: the add-item field with its submit button,
// the recipe chip row, and the open, grouped and done item sections.
private fun androidx.compose.foundation.lazy.LazyListScope.shoppingListContent(
    list: ShoppingList,
    open: List<ShoppingItem>,
    done: List<ShoppingItem>,
    submit: () -> Unit,
    inputState: MutableState<String>,
    recipeAccess: State<Map<String, Boolean>>,
    chipScope: CoroutineScope,
    noAccessMessage: String,
    onOpenRecipe: (String, String) -> Unit,
    snackbar: SnackbarHostState,
    selecting: Boolean,
    vm: ShoppingListViewModel,
    toggleSelected: (String) -> Unit,
    selectedIds: MutableState<Set<String>>,
    rename: MutableState<String?>,
) {
    // Exactly one of the read-only note and the input field is shown, depending on canEdit.
    if (!list.canEdit) {
        item {
            Text(
                "Nur lesen – du hast keine Bearbeitungsrechte.",
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
    }

    // Eingabefeld nur für Nutzer mit Bearbeitungsrechten.
    if (list.canEdit) {
        item {
            OutlinedTextField(
                value = inputState.value,
                onValueChange = { inputState.value = it },
                placeholder = { Text("Neuer Eintrag") },
                leadingIcon = { Icon(Icons.Filled.ShoppingCart, contentDescription = null) },
                trailingIcon = {
                    // Sendeschalter erst, wenn Text eingegeben ist.
                    if (inputState.value.isNotBlank()) {
                        IconButton(onClick = submit) {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Hinzufügen")
                        }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                singleLine = true,
                shape = RoundedCornerShape(28.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
    }

    // Die mit der Liste verknüpften Rezepte als Schnellzugriff, für alle
    // Beteiligten sichtbar.
    if (list.recipes.isNotEmpty()) {
        item {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(list.recipes) { cached ->
                    AssistChip(
                        onClick = {
                            if (recipeAccess.value[cached.id] == true) {
                                onOpenRecipe(cached.owner, cached.id)
                            } else {
                                // showSnackbar suspends until the snackbar goes away, so it has to
                                // run in a coroutine, not directly in the click handler.
                                chipScope.launch { snackbar.showSnackbar(noAccessMessage) }
                            }
                        },
                        label = { Text(cached.name, maxLines = 1) },
                    )
                }
            }
        }
    }

    // Checks all items, not just open ones, so the hint only shows for a fully empty list.
    // Read-only users see it too.
    if (list.items.isEmpty()) {
        item {
            Text(
                "Noch leer – füge oben den ersten Punkt hinzu.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(16.dp),
            )
        }
    }

    // Every section renders its rows through this one helper, so selection and editing behave the
    // same everywhere.
    @Composable fun row(it: ShoppingItem) =
        shoppingRow(list, selecting, vm, toggleSelected, selectedIds, it)

    // Ungrouped open items come first, then one block per group. Each section builds its keys with
    // its own function so that keys stay unique across the whole list.
    items(open.filter { it.group.isBlank() }, key = { openItemKey(it) }) { row(it) }

    for ((group, groupItems) in groupsOf(open)) {
        // The "group:" prefix keeps header keys separate from item keys and from the other fixed
        // keys.
        item(key = "group:$group") {
            groupHeader(group, groupItems, list, selectedIds, vm, rename)
        }
        items(groupItems, key = { groupItemKey(it) }) { row(it) }
    }

    // The done header and its items are left out when nothing is done.
    if (done.isNotEmpty()) {
        item(key = "done-header") { doneHeader(done) }
        items(done, key = { doneItemKey(it) }) { row(it) }
    }
}
