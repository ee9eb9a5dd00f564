package com.quadelin.kochbuch.ui.actions

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.quadelin.kochbuch.data.text.Markdown

@Composable
private fun AddToShoppingDialog(
    d: RecipeActionsViewModel.Dialog.AddToShopping,
    actions: RecipeActionsViewModel,
) {
    val recipe = d.recipe
    val base = recipe.servings?.takeIf { it > 0 }
    // Keyed on recipe.id, so another recipe resets servings, selection, list and name.
    val servings = remember(recipe.id) { mutableStateOf(base ?: 1) }
    // Scale factor for amounts: base 4 with 6 servings chosen gives 1.5. Without a positive base,
    // amounts scale by the servings count itself.
    val factor = servings.value / (base ?: 1).toDouble()
    // Pantry lines and headings start out deselected.
    val selected = remember(recipe.id) {
        // One flag per ingredient line, matched by index.
        mutableStateListOf(
            *recipe.ingredients.mapIndexed { i, line ->
                i !in d.pantryLines && !Markdown.isHeading(line)
            }.toTypedArray()
        )
    }
    // Null when there are no lists.
    val listId = remember(recipe.id) { mutableStateOf(d.lists.firstOrNull()?.id) }
    val newName = remember(recipe.id) { mutableStateOf(recipe.name) }
    // A new list starts online only when logged in.
    val newOnline = remember(recipe.id) { mutableStateOf(d.loggedIn) }
    AlertDialog(
        onDismissRequest = actions::dismiss,
        confirmButton = {
            confirmButtonContent(selected, actions, d, recipe, servings, listId, newName, newOnline)
        },
        dismissButton = {
            dismissButtonContent(actions)
        },
        title = { Text(s("add_to_shopping")) },
        text = {
            textContent(
                recipe,
                base,
                d,
                listId,
                newName,
                newOnline,
                servings,
                selected,
                factor,
            )
        },
    )
}
