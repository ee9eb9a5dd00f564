package com.quadelin.kochbuch.ui.actions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.ui.actions.RecipeActionsViewModel.Dialog
import com.quadelin.kochbuch.ui.components.StorageBadge

/** Der aktuelle Dialog aus dem ViewModel als typisiertes [Dialog]. */
@Composable
fun rememberDialog(actions: RecipeActionsViewModel): RecipeActionsViewModel.Dialog? =
    actions.dialog.collectAsStateWithLifecycle().value as? RecipeActionsViewModel.Dialog

// ---------------------------------------------------------------------------
// Einkaufsliste
// ---------------------------------------------------------------------------

@Composable
private fun AddToShoppingDialog(
    d: Dialog.AddToShopping,
    recipe: Recipe,
    actions: RecipeActionsViewModel,
) {
    // A recipe without servings starts at 4. Keying on recipe.id resets the count when another
    // recipe is shown.
    var servings by remember(recipe.id) { mutableStateOf(recipe.servings ?: 4) }
    // One flag per ingredient, index-aligned with recipe.ingredients and all checked at first.
    // Keying on the whole recipe rather than its id rebuilds the list whenever the ingredients
    // change. That keeps selected[i] in range for every index the loop below visits.
    val selected = remember(recipe) {
        mutableStateListOf(*Array(recipe.ingredients.size) { true })
    }
    // Null stands for "create a new list", so the new-list row is the preselected target.
    var listId by remember(recipe.id) { mutableStateOf<String?>(null) }
    var newName by remember(recipe.id) { mutableStateOf("") }
    // Starts checked only when logged in. Confirm also ANDs it with d.loggedIn, so a new list is
    // never requested online while logged out.
    var newOnline by remember(recipe.id) { mutableStateOf(d.loggedIn) }

    // Confirm stays disabled until at least one ingredient is checked and there is either an
    // existing target list or a non-blank name for a new one.
    AlertDialog(
        onDismissRequest = actions::dismiss,
        title = { Text(stringResource(R.string.action_add_to_shopping)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Wahlweise für n Personen skalieren …
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(top = 8.dp),
                ) {
                    Text(stringResource(R.string.servings), modifier = Modifier.weight(1f))
                    // The count never drops below 1. There is no upper bound.
                    IconButton(onClick = { if (servings > 1) servings-- }) {
                        Icon(Icons.Default.Remove, contentDescription = null)
                    }
                    Text("$servings")
                    IconButton(onClick = { servings++ }) {
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                }
                // … und Zutaten einzeln abwählbar.
                recipe.ingredients.forEachIndexed { i, ing ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.clickable { selected[i] = !selected[i] },
                    ) {
                        Checkbox(
                            checked = selected[i],
                            onCheckedChange = { selected[i] = it },
                        )
                        Text(ing, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                // Zielliste + neue Liste anlegen (Speicherort optional).
                Text(
                    stringResource(R.string.shopping_target),
                    modifier = Modifier.padding(top = 8.dp),
                )
                // Lists with isMenuMirror set are never offered as targets.
                d.shoppingLists.filter { !it.isMenuMirror }.forEach { list ->
                    TargetRow(
                        selected = listId == list.id,
                        onClick = { listId = list.id },
                    ) {
                        Text(
                            list.name,
                            modifier = Modifier.weight(1f, fill = false),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        StorageBadge(
                            isRemote = list.remote,
                            shared = list.isShared,
                            modifier = Modifier.padding(horizontal = 8.dp),
                        )
                    }
                }
                // This row selects the new-list target by clearing listId. The name field below is
                // read only when listId is null.
                TargetRow(
                    selected = listId == null,
                    onClick = { listId = null },
                ) {
                    Text(stringResource(R.string.shopping_new_list))
                }
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    label = { Text(stringResource(R.string.shopping_new_list)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The online toggle appears only for logged-in users. Otherwise newOnline keeps
                // its initial value, which is false when not logged in.
                if (d.loggedIn) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = newOnline,
                            onCheckedChange = { newOnline = it },
                        )
                        Text(stringResource(R.string.shopping_online))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = selected.any { it } &&
                    (listId != null || newName.isNotBlank()),
                onClick = {
                    actions.addToShopping(
                        ref = d.ref,
                        recipe = recipe,
                        ingredients = recipe.ingredients.filterIndexed { i, _ -> selected[i] },
                        targetServings = servings,
                        targetListId = listId,
                        newListName = newName,
                        newListOnline = newOnline && d.loggedIn,
                    )
                },
            ) { Text(stringResource(R.string.action_add_to_shopping)) }
        },
        dismissButton = {
            TextButton(onClick = actions::dismiss) { Text(stringResource(android.R.string.cancel)) }
        },
    )
}

@Composable
private fun AddAllAsListDialog(d: Dialog.AddAllAsList, actions: RecipeActionsViewModel) {
    // The name is not keyed to d.ids, so it survives while this dialog stays in composition.
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = actions::dismiss,
        title = { Text(stringResource(R.string.recipe_action_add_all_as_list)) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank(),
                onClick = {
                    actions.addAllRecipesAsList(name, d.ids, d.loggedIn)
                },
            ) { Text(stringResource(R.string.action_add_to_shopping)) }
        },
        dismissButton = {
            TextButton(onClick = actions::dismiss) { Text(stringResource(android.R.string.cancel)) }
        },
    )
}

// ---------------------------------------------------------------------------
// Menü
// ---------------------------------------------------------------------------

@Composable
private fun AddToMenuDialog(d: Dialog.AddToMenu, actions: RecipeActionsViewModel) {
    val recipe = d.recipe
    // The first menu is preselected. With no menus the id is null, and the dialog starts in
    // new-menu mode.
    var menuId by remember(recipe.id) { mutableStateOf<String?>(d.menus.firstOrNull()?.id) }
    val defaultName = stringResource(R.string.default_menu_name)
    // The new-menu field starts with the localized default name. Picking a menu clears it.
    var newName by remember(recipe.id) { mutableStateOf(defaultName) }
    // Nur positive Portionsangaben übernehmen, sonst 4 Personen.
    var persons by remember(recipe.id) { mutableStateOf(recipe.servings?.takeIf { it > 0 } ?: 4) }

    // Defaults to the login state. The toggle is shown only when d.canCreateOnline is true.
    var newOnline by remember(recipe.id) { mutableStateOf(d.loggedIn) }
    AlertDialog(
        onDismissRequest = actions::dismiss,
        title = { Text(stringResource(R.string.action_add_to_menu)) },
        text = {
            Column {
                Text(
                    recipe.title,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.servings), modifier = Modifier.weight(1f))
                    // The count never drops below 1. There is no upper bound.
                    IconButton(onClick = { if (persons > 1) persons-- }) {
                        Icon(Icons.Default.Remove, contentDescription = null)
                    }
                    Text("$persons")
                    IconButton(onClick = { persons++ }) {
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                }
                Text(
                    stringResource(R.string.menu_pick_menu), modifier = Modifier.padding(top = 8.dp),
                )
                // Tapping the label column flips the same state as the checkbox, so the whole row
                // acts as one switch.
                if (d.canCreateOnline) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f).clickable { newOnline = !newOnline }) {
                            Text(stringResource(R.string.menu_online))
                            Text(stringResource(R.string.menu_online_hint), style = androidx.compose.material3.MaterialTheme.typography.labelSmall)
                        }
                        Checkbox(checked = newOnline, onCheckedChange = { newOnline = it })
                    }
                }
                d.menus.forEach { m ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = menuId == m.id,
                            onClick = { menuId = m.id; newName = "" },
                        )
                        Text(
                            m.name, modifier = Modifier.weight(1f),
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        StorageBadge(isRemote = m.isRemote, shared = m.isShared)
                    }
                }
                Text(
                    stringResource(R.string.menu_new), modifier = Modifier.padding(top = 8.dp),
                )
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it; menuId = null },
                    label = { Text(stringResource(R.string.menu_new_name)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = menuId != null || newName.isNotBlank(),
                onClick = {
                    actions.addToMenu(
                        ref = d.ref,
                        recipe = recipe,
                        targetMenuId = menuId,
                        newMenuName = newName,
                        newMenuOnline = newOnline,
                        servings = persons,
                    )
                },
            ) { Text(stringResource(R.string.action_add_to_menu)) }
        },
        dismissButton = {
            TextButton(onClick = actions::dismiss) { Text(stringResource(android.R.string.cancel)) }
        },
    )
}

@Composable
private fun AddAllToMenuDialog(d: Dialog.AddAllToMenu, actions: RecipeActionsViewModel) {
    // These are plain State holders read through .value rather than delegates. They are not keyed,
    // so they survive while the dialog stays in composition.
    val menuId = remember { mutableStateOf<String?>(d.menus.firstOrNull()?.id) }
    val newName = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = actions::dismiss,
        title = { Text(stringResource(R.string.menu_plan_add_all)) },
        text = {
            Column {
                Text(
                    stringResource(R.string.menu_pick_menu),
                    modifier = Modifier.padding(bottom = 4.dp),
                )
                d.menus.forEach { m ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = menuId.value == m.id,
                            onClick = { menuId.value = m.id; newName.value = "" },
                        )
                        Text(
                            m.name, modifier = Modifier.weight(1f),
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        StorageBadge(isRemote = m.isRemote, shared = m.isShared)
                    }
                }
                Text(
                    stringResource(R.string.menu_new),
                    modifier = Modifier.padding(top = 8.dp),
                )
                // With an empty menu list this field is the only way to enable confirm.
                OutlinedTextField(
                    value = newName.value,
                    onValueChange = { newName.value = it; menuId.value = null },
                    label = { Text(stringResource(R.string.menu_new_name)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = menuId.value != null || newName.value.isNotBlank(),
                onClick = { actions.addAllToMenu(menuId.value, newName.value) },
            ) { Text(stringResource(R.string.menu_plan_add_all)) }
        },
        dismissButton = {
            TextButton(onClick = actions::dismiss) { Text(stringResource(android.R.string.cancel)) }
        },
    )
}

// ---------------------------------------------------------------------------
// Menüliste: neue Liste vorschlagen
// ---------------------------------------------------------------------------

@Composable
private fun SuggestMenuListDialog(d: Dialog.SuggestMenuList, actions: RecipeActionsViewModel) {
    // Starts empty, so confirm is disabled until a non-blank name is typed.
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = actions::dismiss,
        title = { Text(stringResource(R.string.menu_action_suggest_list)) },
        text = {
            Column {
                // Local menus get a hint that the action needs an online menu. Confirm stays
                // disabled for them whatever name is entered.
                if (!d.menu.isRemote) {
                    Text(
                        stringResource(R.string.menu_move_needs_online),
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
                Text(stringResource(R.string.shopping_new_list))
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = d.menu.isRemote && name.isNotBlank(),
                onClick = { actions.suggestMenuList(d.menu to null, name) },
            ) { Text(stringResource(R.string.action_add_to_shopping)) }
        },
        dismissButton = {
            TextButton(onClick = actions::dismiss) { Text(stringResource(android.R.string.cancel)) }
        },
    )
}
