package com.quadelin.kochbuch.ui.actions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.PlaylistAdd
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.model.Category
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.search.IngredientScaler
import com.quadelin.kochbuch.data.text.Markdown
import com.quadelin.kochbuch.ui.components.inlineMarkdown
import com.quadelin.kochbuch.ui.recipe.ListSectionTitle
import com.quadelin.kochbuch.ui.shopping.OnlineToggle

/**
 * Recipe-level actions that live on the recipe itself (not per-row): add-to-shopping, move/copy to
 * a strict section, and self-delete. They're independent of editing — `viewModel.canEdit` flags
 * whether the recipe *would* be editable, but Kochbuch is add-and-view only, so the section actions
 * stay on and only Move/Delete are gated on it.
 */

/** Edit, Add to shopping list, Move/Copy to section, (Delete if editable). */
@Composable
fun RecipeMenuEntries(viewModel: RecipeActionsViewModel, onNavigateBack: () -> Unit) {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.edit)) },
        leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null) },
        onClick = { viewModel.onEditRecipe() },
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.add_to_shopping_list)) },
        leadingIcon = { Icon(Icons.AutoMirrored.Outlined.PlaylistAdd, contentDescription = null) },
        onClick = { viewModel.openAddToShopping() },
    )
    // Move: move/delete are canEdit-gated (add-and-view model). Copy into a strict instance isn't
    // gated — instances are the user's own, not the immutable base, so copying always works.
    DropdownMenuItem(
        text = { MoveMenuLabel(viewModel.canEdit) },
        leadingIcon = { Icon(Icons.Outlined.DriveFileMove, contentDescription = null) },
        enabled = viewModel.canEdit,
        onClick = { viewModel.openMoveSection() },
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.copy_to_section)) },
        leadingIcon = { Icon(Icons.Outlined.ContentCopy, contentDescription = null) },
        onClick = { viewModel.openCopySection() },
    )
    // Delete is left out of the menu entirely when the recipe isn't editable, while Move stays
    // visible but disabled.
    if (viewModel.canEdit) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.delete)) },
            leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
            onClick = { viewModel.openDelete() },
        )
    }
}

/** "Move to section … *" with a bold asterisk — marks Move — as the one thing unlike other detail actions. */
@Composable
private fun MoveMenuLabel(canEdit: Boolean) {
    // Both branches are ExtraBold. When disabled, the label is also dimmed to onSurface at
    // AlphaDisabled.
    val style = if (canEdit) {
        LocalTextStyle.current.copy(fontWeight = FontWeight.ExtraBold)
    } else {
        LocalTextStyle.current.copy(
            fontWeight = FontWeight.ExtraBold,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = AlphaDisabled),
        )
    }
    Text(
        buildAnnotatedString {
            append(stringResource(R.string.move_to_section))
            append(" ")
            // The span makes the asterisk ExtraBold whatever the surrounding style is.
            pushStyle(SpanStyle(fontWeight = FontWeight.ExtraBold))
            append("*")
            pop()
        },
        style = style,
    )
}

/** The recipe's dialogs (move/copy/add-to-shopping/delete). */
@Composable
fun RecipeActionDialogs(recipe: Recipe, viewModel: RecipeActionsViewModel, onNavigateBack: () -> Unit) {
    // Read here because a composition local can only be read inside composition. It is then passed
    // down to the shopping dialog.
    val navigator = LocalAppNavigator.current

    // Exhaustive over the dialog state. When it is null, no dialog is shown.
    when (val d = viewModel.dialog) {
        null -> {}

        is RecipeActionsViewModel.Dialog.Move -> SectionDialog(
            title = stringResource(R.string.move_to_section),
            sections = d.sections,
            excludeId = recipe.categoryId,
            onPick = { viewModel.moveTo(it, onNavigateBack) },
            onDismiss = viewModel::dismiss,
        )

        is RecipeActionsViewModel.Dialog.Copy -> SectionDialog(
            title = stringResource(R.string.copy_to_section),
            sections = d.sections,
            excludeId = null,
            onPick = viewModel::copyTo,
            onDismiss = viewModel::dismiss,
        )

        is RecipeActionsViewModel.Dialog.AddToShopping -> AddToShoppingDialog(
            recipe, d,
            onAdd = viewModel::addToShopping,
            onDismiss = viewModel::dismiss,
            navigator = navigator,
        )

        // Delete carries no data, so it is matched as a single value rather than with is.
        RecipeActionsViewModel.Dialog.Delete -> DeleteRecipeDialog(
            onConfirm = { viewModel.deleteRecipe(onNavigateBack) },
            onDismiss = viewModel::dismiss,
        )
    }
}

// Single-pick section browser — root, tap to descend, only Cancel. Shared by move and copy dialogs.
@Composable
private fun SectionDialog(
    title: String,
    sections: List<Category>,
    excludeId: Int?,
    onPick: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // One scroll state shared by every level, so descending or going back keeps the current scroll
    // offset.
    val scroll = rememberScrollState()
    // A parentId of 0 is the root level. This uses plain remember, so the browsed level starts at
    // root again whenever the dialog is reopened.
    var parentId by remember { mutableIntStateOf(0) }

    // Entries must be selectable and must not be excludeId. For Move that is the recipe's current
    // section, so the recipe can't be moved to where it already is.
    val level = remember(sections, parentId) {
        AddToShoppingTree.level(sections, parentId)
            .filter { (cat, selectable) -> selectable && cat.id != excludeId }
    }
    val label = remember(sections, parentId) { AddToShoppingTree.pathLabel(sections, parentId) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 320.dp)
                    .verticalScroll(scroll),
            ) {
                // Above root, a back row shows the path label, and tapping it climbs one level to
                // the parent.
                if (parentId != 0) {
                    TextButton(onClick = { parentId = AddToShoppingTree.parentId(sections, parentId) }) {
                        Text(label)
                    }
                    HorizontalDivider()
                }
                level.forEach { (cat, selectable) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(
                            onClick = { onPick(cat.id) },
                            enabled = selectable,
                            modifier = Modifier.weight(1f),
                        ) { Text(cat.name) }
                        // The ">" button appears only for sections with children, and tapping it
                        // descends into that section.
                        if (cat.childIds.isNotEmpty()) {
                            TextButton(onClick = { parentId = cat.id }) { Text(">") }
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

@Composable
private fun AddToShoppingDialog(
    recipe: Recipe,
    d: RecipeActionsViewModel.Dialog.AddToShopping,
    onAdd: (shoppingListId: String?, newName: String?, newOnline: Boolean, servings: Int?, selected: Set<Int>) -> Unit,
    onDismiss: () -> Unit,
    navigator: AppNavigator,
) {
    // Clamped to at least 1 so the scale factor below never divides by zero; a null base stays
    // null and means "servings unknown".
    val base = recipe.effectiveServings?.coerceAtLeast(1)
    // Identity-keyed so the dialog's state resets for each opened recipe (and across recreations).
    val servings = rememberSaveable(recipe) { mutableIntStateOf(base ?: 1) }
    // One flag per ingredient line, headings included, so index i always matches
    // recipe.ingredients[i] and d.pantryLines. All lines start selected.
    val selected = rememberSaveable(recipe) { mutableStateListOf(*Array(recipe.ingredients.size) { true }) }
    // Quantities scale by servings over base, so base 4 and 6 servings give 1.5. With no known
    // base the factor stays 1.0 and the stepper has no effect on quantities.
    val factor = base?.let { servings.intValue.toDouble() / it } ?: 1.0
    // Where it goes: an existing list, or null = create a new one (name + online toggle below).
    // rememberSaveable so picking a list / toggling survives rotation or process death.
    val listIdState = rememberSaveable(recipe) { mutableStateOf(d.lists.firstOrNull()?.id) }
    val newNameState = rememberSaveable(recipe) { mutableStateOf(d.defaultName) }
    val newOnlineState = rememberSaveable(recipe) { mutableStateOf(false) }
    // Section headings and blanks are organisational, not items — only ingredient lines are added.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                stringResource(R.string.add_to_shopping_list),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                Text(
                    recipe.name,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Servings stepper: the number of people the quantities are scaled to.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.padding(vertical = 12.dp),
                ) {
                    Text(stringResource(R.string.people), modifier = Modifier.weight(1f))
                    FilledTonalIconButton(
                        onClick = { servings.intValue = (servings.intValue - 1).coerceAtLeast(1) },
                        modifier = Modifier.size(32.dp),
                    ) { Icon(Icons.Outlined.Remove, contentDescription = null) }

                    Icon(
                        Icons.Outlined.Group,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 12.dp)
                            .size(18.dp),
                    )

                    Text(
                        servings.intValue.toString(),
                        modifier = Modifier.padding(start = 4.dp, end = 12.dp),
                        fontWeight = FontWeight.Bold,
                    )

                    FilledTonalIconButton(
                        onClick = { servings.intValue += 1 },
                        modifier = Modifier.size(32.dp),
                    ) { Icon(Icons.Outlined.Add, contentDescription = null) }
                }

                // Always explain the quantities below, whether or not a base is known.
                Text(
                    buildString {
                        // When the base is known, it is formatted into the text; otherwise the
                        // "unknown" text explains that quantities are unscaled.
                        if (base != null) append(stringResource(R.string.recipe_is_for, base))
                        else append(stringResource(R.string.recipe_servings_unknown))
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // What goes onto the list: all ingredients by default, toggle to trim. Capped
                // height — its own scroll — so the list + its target stay visible.
                SectionTitle(stringResource(R.string.ingredients))
                // Its own bounded height lets this inner scroll sit inside the outer scrolling
                // column.
                Column(
                    modifier = Modifier
                        .heightIn(max = 280.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Heading lines become titles with no checkbox. Their entries in selected are
                    // never toggled and stay true.
                    recipe.ingredients.forEachIndexed { i, line ->
                        val heading = Markdown.heading(line)
                        if (heading != null) {
                            ListSectionTitle(heading)
                        } else {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { selected[i] = !selected[i] },
                            ) {
                                Checkbox(
                                    selected[i],
                                    onCheckedChange = { selected[i] = it },
                                )

                                Column(Modifier.weight(1f)) {
                                    Text(
                                        inlineMarkdown(
                                            text = IngredientScaler.scale(line, factor),
                                        ),
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                    // Marks lines whose index is in d.pantryLines. The line is
                                    // still selected by default and can still be added.
                                    if (i in d.pantryLines)
                                        Text(
                                            text = stringResource(R.string.in_pantry),
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.tertiary,
                                        )
                                }
                            }
                        }
                    }
                }
                SectionTitle(stringResource(R.string.shopping_list))
                // Radio group over targets. A list is selected when its id equals listIdState, and
                // the new-list row is selected when listIdState is null.
                d.lists.forEach { list ->
                    val isSelected = listIdState.value == list.id
                    TargetRow(
                        selected = isSelected, onClick = { listIdState.value = list.id },
                        content = {
                            Text(list.name, fontWeight = FontWeight.SemiBold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            val n = list.items.size
                            Text(
                                pluralStringResource(R.plurals.list_item_count, n, n),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                    )
                }
                TargetRow(
                    selected = listIdState.value == null, onClick = { listIdState.value = null },
                    content = {
                        Icon(Icons.AutoMirrored.Outlined.PlaylistAdd, contentDescription = null)
                        Text(stringResource(R.string.new_list))
                    },
                )
                // The name field and online toggle only matter for a new list, so they appear only
                // when no existing list is picked.
                if (listIdState.value == null) {
                    OutlinedTextField(
                        value = newNameState.value,
                        onValueChange = { newNameState.value = it },
                        label = { Text(stringResource(R.string.list_name)) },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                    )
                    OnlineToggle(newOnlineState.value, d.loggedIn) { newOnlineState.value = it }
                }
            }
        },
        confirmButton = {

        }, dismissButton = {

        },
    )
}


@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}


@Composable
private fun TargetRow(selected: Boolean, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp, horizontal = 4.dp),
    ) {
        // Shares the row's onClick, so the radio button and the row select the same target.
        RadioButton(selected = selected, onClick = onClick)
        Row(
            Modifier.padding(start = 8.dp).weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

@Composable
private fun DeleteRecipeDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.delete)) },
        text = { Text(stringResource(R.string.confirm_delete_recipe)) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The error colour marks the confirm button as the destructive choice.
                Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
