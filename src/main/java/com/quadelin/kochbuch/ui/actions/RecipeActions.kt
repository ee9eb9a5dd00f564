/*
 * Provides the Compose UI for per-recipe actions: an overflow menu that sends requests to
 * RecipeActionsViewModel, and a host that draws whichever dialog the view model currently exposes
 * and reacts to its one-off events. Control runs in a loop: a menu entry closes the menu and calls
 * a request method, the view model's dialog state (read through rememberDialog) picks the dialog
 * RecipeActionsHost shows, the dialog's buttons call back into the view model, and results come
 * back on actions.events. RecipeActionsHostCollector turns those events into snackbars, navigation
 * callbacks or a share intent. Choices made inside a dialog live in remember state keyed by the
 * recipe id, so they start fresh when another recipe's dialog opens.
 */
package com.quadelin.kochbuch.ui.actions

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.PlaylistAdd
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddShoppingCart
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.RestaurantMenu
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.menu.Menu
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.data.search.IngredientScaler
import com.quadelin.kochbuch.data.text.Markdown
import com.quadelin.kochbuch.ui.actions.RecipeActionsViewModel.Dialog
import com.quadelin.kochbuch.ui.components.ConfirmDialog
import com.quadelin.kochbuch.ui.components.StorageBadge
import com.quadelin.kochbuch.ui.components.inlineMarkdown
import com.quadelin.kochbuch.ui.menus.formatDate
import com.quadelin.kochbuch.ui.recipe.ListSectionTitle
import com.quadelin.kochbuch.ui.shopping.OnlineToggle
import java.time.format.FormatStyle
import kotlinx.coroutines.flow.FlowCollector

/**
 * Overflow menu for a recipe. The edit entry is shown only when [canEdit] is set,
 * the delete entry only when [canDelete] is set (defaults to [canEdit]).
 */
@Composable
fun RecipeMenuButton(
    ref: RecipeRef,
    name: String,
    canEdit: Boolean,
    actions: RecipeActionsViewModel,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
    canDelete: Boolean = canEdit,
) {
    // Each RecipeMenuButton instance keeps its own open flag, so every recipe row has an
    // independent dropdown; every entry resets it to false before acting.
    val open = remember { mutableStateOf(false) }
    Box(modifier) {
        IconButton(onClick = { open.value = true }) {
            Icon(Icons.Outlined.MoreVert, stringResource(R.string.more))
        }
        // Tapping outside the dropdown or pressing back clears the same flag that the entries
        // clear.
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            // The edit entry appears only when canEdit is true. Delete has its own flag,
            // canDelete, which defaults to canEdit but can be set separately by the caller.
            if (canEdit) {
                MenuItem(R.string.edit, Icons.Outlined.Edit) {
                    open.value = false
                    onEdit()
                }
            }
            // Same close-then-request sequence as the private helpers below, written inline.
            MenuItem(R.string.add_to_shopping_list, Icons.Outlined.AddShoppingCart) {
                open.value = false
                actions.requestAddToShopping(ref)
            }
            MenuItem(R.string.add_to_menu, Icons.Outlined.RestaurantMenu) {
                addToMenuAction(actions, ref, open)
            }
            MenuItem(R.string.copy_to_cookbook, Icons.Outlined.ContentCopy) {
                copyAction(actions, ref, name, open)
            }
            MenuItem(R.string.share, Icons.Outlined.Share) {
                shareAction(actions, ref, open)
            }
            if (canDelete) {
                HorizontalDivider()
                // Delete is built directly with DropdownMenuItem rather than MenuItem and sits
                // below a divider. Choosing it only requests deletion; the recipe is removed
                // later, when the ConfirmDelete dialog's confirm calls actions.delete.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.delete)) },
                    onClick = { deleteAction(actions, ref, name, open) },
                    leadingIcon = { Icon(Icons.Outlined.Delete, null) },
                )
            }
        }
    }
}

// Menu action handlers: each closes the recipe menu, then forwards the request to the view model.

private fun addToMenuAction(
    actions: RecipeActionsViewModel,
    ref: RecipeRef,
    open: MutableState<Boolean>,
) {
    // Closing the dropdown first means it is not left expanded behind whatever dialog or event the
    // request leads to.
    open.value = false
    actions.requestAddToMenu(ref)
}

/**
 * The recipe name goes along with the ref; the ChooseCopyTarget dialog shows a d.name in its
 * message.
 */
private fun copyAction(
    actions: RecipeActionsViewModel,
    ref: RecipeRef,
    name: String,
    open: MutableState<Boolean>,
) {
    open.value = false
    actions.requestCopy(ref, name)
}

/**
 * Only the ref is passed on; the recipe text to share comes back later in an Event.Share and is
 * handled by shareRecipe.
 */
private fun shareAction(
    actions: RecipeActionsViewModel,
    ref: RecipeRef,
    open: MutableState<Boolean>,
) {
    open.value = false
    actions.requestShare(ref)
}

/**
 * Requests deletion rather than deleting; the ConfirmDelete dialog uses d.name in its confirmation
 * text.
 */
private fun deleteAction(
    actions: RecipeActionsViewModel,
    ref: RecipeRef,
    name: String,
    open: MutableState<Boolean>,
) {
    open.value = false
    actions.requestDelete(ref, name)
}

/**
 * label is a string resource id. The icon has no content description because the text already
 * labels the entry.
 */
@Composable
private fun MenuItem(label: Int, icon: ImageVector, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(stringResource(label)) },
        leadingIcon = { Icon(icon, contentDescription = null) },
        onClick = onClick,
    )
}

/**
 * Must stay in composition for dialogs to be drawn and view-model events to be handled. Navigation
 * and deletion reactions are delegated to the caller's callbacks; onDeleted and onOpenMenu default
 * to doing nothing.
 */
@Composable
fun RecipeActionsHost(
    actions: RecipeActionsViewModel,
    snackbar: SnackbarHostState,
    onOpenRecipe: (cookbookId: String, recipeId: String) -> Unit,
    onOpenShoppingList: (listId: String) -> Unit,
    onDeleted: (RecipeRef) -> Unit = {},
    onOpenMenu: (menuId: String) -> Unit = {},
) {
    // Recomposes whenever the view model's dialog state changes; a null value means no dialog is
    // open.
    val dialog = rememberDialog(actions)
    val context = LocalContext.current
    // The texts are resolved here, during composition, because stringResource is composable and
    // cannot be called from the collector's suspend emit. They are handed over as plain strings.
    val copied = stringResource(R.string.copied_to)
    val added = stringResource(R.string.added_to_list)
    val deleted = stringResource(R.string.recipe_deleted)
    val noTargets = stringResource(R.string.no_copy_targets)
    val open = stringResource(R.string.open)
    val errPrefix = stringResource(R.string.error_prefix)
    // Keyed on actions, so collection restarts only when a different view model is passed. The
    // collector keeps the callbacks and strings captured when it started, and later recompositions
    // do not replace them.
    LaunchedEffect(actions) {
        actions.events.collect(
            RecipeActionsHostCollector(
                onDeleted, snackbar, deleted, copied, open, onOpenRecipe, added, onOpenShoppingList,
                onOpenMenu, context, noTargets, "$errPrefix: ",
            ),
        )
    }
    // Every branch wires dismissal to actions::dismiss; the confirm paths call delete, copyTo,
    // addToShopping or the menu equivalent with the dialog's ref.
    when (val d = dialog) {
        null -> Unit
        is RecipeActionsViewModel.Dialog.ConfirmDelete ->
            ConfirmDialog(
                title = stringResource(R.string.delete_recipe_title),
                text = stringResource(R.string.delete_recipe_text, d.name),
                confirmLabel = stringResource(R.string.delete),
                onConfirm = { actions.delete(d.ref) },
                onDismiss = actions::dismiss,
            )
        is RecipeActionsViewModel.Dialog.ChooseCopyTarget ->
            ChooseCookbookDialog(
                cookbooks = d.targets,
                title = stringResource(R.string.copy_to_cookbook),
                message = stringResource(R.string.copy_recipe_message, d.name),
                onDismiss = actions::dismiss,
                onChoose = { actions.copyTo(d.ref, it) },
            )
        is RecipeActionsViewModel.Dialog.AddToShopping ->
            AddToShoppingDialog(d, actions)
        is RecipeActionsViewModel.Dialog.AddToMenu ->
            AddToMenuDialog(d, actions)
    }
}

/**
 * Constructor arguments are positional. The call site passes them in exactly this order, for
 * example deleted before copied, so reordering parameters of the same type would silently swap
 * texts or callbacks. errorPrefix arrives with ": " already appended.
 */
private class RecipeActionsHostCollector(
  private val onDeleted: (RecipeRef) -> Unit,
  private val snackbar: SnackbarHostState,
  private val deletedText: String,
  private val copiedText: String,
  private val openText: String,
  private val onOpenRecipe: (String, String) -> Unit,
  private val addedText: String,
  private val onOpenShoppingList: (String) -> Unit,
  private val onOpenMenu: (String) -> Unit,
  private val context: Context,
  private val noTargetsText: String,
  private val errorPrefix: String,
) : FlowCollector<RecipeActionsViewModel.Event> {
  /**
   * showSnackbar suspends until the snackbar is dismissed, times out or its action is tapped.
   * Events are therefore handled one at a time, and a later event waits until the current snackbar
   * ends.
   */
  override suspend fun emit(value: RecipeActionsViewModel.Event) {
    when (value) {
      is RecipeActionsViewModel.Event.Deleted -> {
        // The caller is notified before the snackbar, so its reaction, such as leaving the deleted
        // recipe, does not wait for the snackbar to finish.
        onDeleted(value.ref)
        snackbar.showSnackbar(deletedText)
      }
      is RecipeActionsViewModel.Event.Copied -> {
        // copiedText is a format string whose placeholder receives the target cookbook's name.
        // Only a tap on the Open action (ActionPerformed) navigates to the copy, using the target
        // cookbook id and the new recipe id; a timeout or swipe does nothing.
        val result = snackbar.showSnackbar(String.format(copiedText, value.target.name), openText)
        if (result == SnackbarResult.ActionPerformed) onOpenRecipe(value.target.id, value.recipeId)
      }
      is RecipeActionsViewModel.Event.AddedToList -> {
        // Same pattern as the copy case: the list name fills addedText, and Open navigates to that
        // shopping list.
        val result = snackbar.showSnackbar(String.format(addedText, value.list.name), openText)
        if (result == SnackbarResult.ActionPerformed) onOpenShoppingList(value.list.id)
      }
      is RecipeActionsViewModel.Event.AddedToMenu -> {
        // Menus reuse the shopping-list addedText format, with the menu name in its placeholder;
        // Open leads to the menu by its id.
        val result = snackbar.showSnackbar(String.format(addedText, value.menuName), openText)
        if (result == SnackbarResult.ActionPerformed) onOpenMenu(value.menuId)
      }
      is RecipeActionsViewModel.Event.Share -> shareRecipe(context, value.recipe)
      // NoCopyTargets is a single object, so it is matched by equality without is.
      RecipeActionsViewModel.Event.NoCopyTargets -> snackbar.showSnackbar(noTargetsText)
      is RecipeActionsViewModel.Event.Failed -> snackbar.showSnackbar(errorPrefix + (value.error.message ?: value.error.toString()))
    }
  }
}

/**
 * Holds the dialog's working state (servings, ticked lines, target list, new-list fields) and
 * passes the same state objects to both the body and the confirm button, so both see the user's
 * edits.
 */
@Composable
private fun AddToShoppingDialog(
    d: RecipeActionsViewModel.Dialog.AddToShopping,
    actions: RecipeActionsViewModel,
) {
    val recipe = d.recipe
    // base is null when servings is missing or not positive. For example, servings 0 gives null.
    val base = recipe.servings?.takeIf { it > 0 }
    // The stepper starts at the recipe's own servings, or at 1 when there is no usable base.
    val servings = remember(recipe.id) { mutableStateOf(base ?: 1) }
    val factor = servings.value / (base ?: 1).toDouble()
    // Pantry lines and headings start out deselected.
    val selected = remember(recipe.id) {
        // One Boolean per ingredient index, parallel to recipe.ingredients. An entry is true
        // unless its index is in d.pantryLines or the line is a heading. Spreading into
        // mutableStateListOf makes each element observable, so toggling one entry recomposes the
        // checkboxes and the confirm button.
        mutableStateListOf(
            *recipe.ingredients.mapIndexed { i, line ->
                i !in d.pantryLines && !Markdown.isHeading(line)
            }.toTypedArray()
        )
    }
    // The first existing list is preselected. With no lists this is null, which puts the dialog
    // straight into new-list mode.
    val listId = remember(recipe.id) { mutableStateOf(d.lists.firstOrNull()?.id) }
    // A new list is named after the recipe until the user edits the field.
    val newName = remember(recipe.id) { mutableStateOf(recipe.name) }
    // The online flag for a new list starts at the login state.
    val newOnline = remember(recipe.id) { mutableStateOf(d.loggedIn) }
    // Dismissing by tapping outside and the Cancel button both end in actions.dismiss.
    AlertDialog(
        onDismissRequest = actions::dismiss,
        confirmButton = {
            AddToShoppingConfirmButton(selected, actions, d, recipe, servings, listId, newName, newOnline)
        },
        dismissButton = {
            AddToShoppingDismissButton(actions)
        },
        title = { Text(stringResource(R.string.add_to_shopping_list)) },
        text = {
            AddToShoppingDialogContent(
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

/** Body of the add-to-shopping dialog: servings, the lines to add and the target list. */
@Composable
private fun AddToShoppingDialogContent(
    recipe: Recipe,
    base: Int?,
    d: RecipeActionsViewModel.Dialog.AddToShopping,
    listIdState: MutableState<String?>,
    newNameState: MutableState<String>,
    newOnlineState: MutableState<Boolean>,
    servings: MutableState<Int>,
    selected: SnapshotStateList<Boolean>,
    factor: Double,
) {
    // Section headings and blanks are organisational, not items — only ingredient lines are added.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
    ) {
        // Long recipe names are cut to two lines so the stepper and lists stay on screen.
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
            // The weight takes the free space, pushing the stepper controls to the row's end.
            Text(stringResource(R.string.people), modifier = Modifier.weight(1f))
            // Decrementing stops at 1, so the factor never reaches 0: from 1, 1 - 1 = 0 is coerced
            // back to 1.
            FilledTonalIconButton(
                onClick = { servings.value = (servings.value - 1).coerceAtLeast(1) },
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
                servings.value.toString(),
                modifier = Modifier.padding(start = 4.dp, end = 12.dp),
                fontWeight = FontWeight.Bold,
            )

            // Incrementing has no upper limit.
            FilledTonalIconButton(
                onClick = { servings.value += 1 },
                modifier = Modifier.size(32.dp),
            ) { Icon(Icons.Outlined.Add, contentDescription = null) }
        }

        // Always explain the quantities below, whether or not a base is known.
        Text(
            buildString {
                // The base value is shown so that the scaled quantities below can be read against
                // it.
                if (base != null) append(stringResource(R.string.recipe_is_for, base))
                else append(stringResource(R.string.recipe_servings_unknown))
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // What goes onto the list: pantry and heading lines start unticked, toggle to trim. Capped
        // height — its own scroll — so the list + its target stay visible.
        SectionTitle(stringResource(R.string.ingredients))
        // The max height gives this inner scroll a bounded size inside the outer scrolling Column.
        Column(
            modifier = Modifier
                .heightIn(max = 280.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Heading lines become titles with no checkbox. Their entries in selected are
            // never toggled and stay false.
            recipe.ingredients.forEachIndexed { i, line ->
                val heading = Markdown.heading(line)
                // Headings still take an index position, so selected[i] stays aligned with
                // recipe.ingredients.
                if (heading != null) {
                    ListSectionTitle(heading)
                } else {
                    // The whole row toggles the entry, not just the checkbox.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selected[i] = !selected[i] },
                    ) {
                        // The checkbox writes the new value directly, which matches the row's
                        // toggle.
                        Checkbox(
                            selected[i],
                            onCheckedChange = { selected[i] = it },
                        )

                        Column(Modifier.weight(1f)) {
                            // The quantities shown are scaled by factor. The confirm button still
                            // passes the original, unscaled lines together with the servings
                            // count.
                            Text(
                                inlineMarkdown(
                                    text = IngredientScaler.scale(line, factor),
                                ),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Marks lines whose index is in d.pantryLines. The line starts
                            // unticked but can still be added.
                            if (i in d.pantryLines)
                                // Shown under lines whose index is in d.pantryLines.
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
        // Choosing a target: the existing lists first, then the new-list option.
        SectionTitle(stringResource(R.string.shopping_list))
        // Each existing list becomes a radio row; selecting it stores its id in listIdState,
        // leaving the new-list fields hidden.
        d.lists.forEach { list ->
            val isSelected = listIdState.value == list.id
            TargetRow(
                selected = isSelected, onSelect = { listIdState.value = list.id },
                content = {
                    Text(list.name, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    val n = list.itemCount
                    Text(
                        pluralStringResource(R.plurals.list_item_count, n, n),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
            )
        }
        // This row is selected exactly when listIdState is null, which is the new-list mode.
        TargetRow(
            selected = listIdState.value == null, onSelect = { listIdState.value = null },
            content = {
                Icon(Icons.AutoMirrored.Outlined.PlaylistAdd, contentDescription = null)
                Text(stringResource(R.string.new_shopping_list))
            },
        )
        // The name field and online toggle appear only in new-list mode. Their values stay in
        // state when an existing list is chosen, but the confirm button ignores the name while
        // listId is set.
        if (listIdState.value == null) {
            OutlinedTextField(
                value = newNameState.value,
                onValueChange = { newNameState.value = it },
                label = { Text(stringResource(R.string.name)) },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
            )
            // OnlineToggle receives d.loggedIn next to the current value.
            OnlineToggle(newOnlineState.value, d.loggedIn) { newOnlineState.value = it }
        }
    }
}


/**
 * A function object usable wherever a () -> Unit is expected; it is used as the Cancel button's
 * onClick.
 */
private class AddToShoppingDialogDismiss(private val actions: RecipeActionsViewModel) : () -> Unit {
  override fun invoke() = actions.dismiss()
}

/** Der aktuelle Dialog aus dem ViewModel als typisiertes [Dialog]. */
@Composable
fun rememberDialog(actions: RecipeActionsViewModel): RecipeActionsViewModel.Dialog? =
    actions.dialog.collectAsStateWithLifecycle().value

// ---------------------------------------------------------------------------
// Einkaufsliste
// ---------------------------------------------------------------------------

@Composable
private fun AddToShoppingConfirmButton(
    selected: SnapshotStateList<Boolean>,
    actions: RecipeActionsViewModel,
    d: Dialog.AddToShopping,
    recipe: Recipe,
    servings: MutableState<Int>,
    listId: MutableState<String?>,
    newName: MutableState<String>,
    newOnline: MutableState<Boolean>,
) {
    // Enabled only when at least one line is ticked and the target is either an existing list or a
    // non-blank new name. All lines unticked, or new-list mode with a name of only spaces,
    // disables it. The lines sent are the original strings whose selected entry is true.
    TextButton(
        enabled = selected.any { it } &&
            (listId.value != null || newName.value.isNotBlank()),
        onClick = {
            actions.addToShopping(
                ref = d.ref,
                recipe = recipe,
                selected = recipe.ingredients.filterIndexed { i, _ -> selected[i] },
                servings = servings.value,
                listId = listId.value,
                newListName = newName.value,
                // A new list is never requested online while logged out.
                newListOnline = newOnline.value && d.loggedIn,
            )
        },
    ) { Text(stringResource(R.string.add_to_shopping_list)) }
}

@Composable
private fun AddToShoppingDismissButton(actions: RecipeActionsViewModel) {
    // Cancel uses the platform's android.R.string.cancel label.
    TextButton(onClick = AddToShoppingDialogDismiss(actions)) { Text(stringResource(android.R.string.cancel)) }
}

// ---------------------------------------------------------------------------
// Menü
// ---------------------------------------------------------------------------

@Composable
private fun AddToMenuDialog(d: Dialog.AddToMenu, actions: RecipeActionsViewModel) {
    // Like the shopping dialog, all state is keyed on recipe.id and passed to both the body and
    // the confirm button.
    val recipe = d.recipe
    // No menu is preselected, so the dialog starts in new-menu mode.
    val menuId = remember(recipe.id) { mutableStateOf<String?>(null) }
    // Read during composition because remember's initializer cannot call stringResource; the value
    // is captured only when the state is first created for this recipe id.
    val defaultName = stringResource(R.string.default_menu_name)
    // The new-menu field starts with the localized default name.
    val newName = remember(recipe.id) { mutableStateOf(defaultName) }
    // Nur positive Portionsangaben übernehmen, sonst 4 Personen.
    val persons = remember(recipe.id) { mutableStateOf(recipe.servings?.takeIf { it > 0 } ?: Menu.DEFAULT_PERSONS) }

    // Defaults to the login state.
    val newOnline = remember(recipe.id) { mutableStateOf(d.loggedIn) }
    // Dismissing by tapping outside goes to actions.dismiss, like the shopping dialog.
    AlertDialog(
        onDismissRequest = actions::dismiss,
        title = { Text(stringResource(R.string.add_to_menu)) },
        text = { AddToMenuDialogContent(recipe, d, menuId, newName, persons, newOnline) },
        confirmButton = { AddToMenuConfirmButton(actions, d, recipe, menuId, newName, newOnline, persons) },
        dismissButton = { AddToMenuDismissButton(actions) },
    )
}

@Composable
private fun AddToMenuDialogContent(
    recipe: Recipe,
    d: RecipeActionsViewModel.Dialog.AddToMenu,
    menuId: MutableState<String?>,
    newName: MutableState<String>,
    persons: MutableState<Int>,
    newOnline: MutableState<Boolean>,
) {
    // The body scrolls as a whole, since the number of menus is unbounded.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text(
            recipe.name,
            style = MaterialTheme.typography.titleSmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        SectionTitle(stringResource(R.string.menu_label))
        // Each existing menu becomes a radio row that stores its id in menuId.
        d.menus.forEach { m ->
            TargetRow(selected = menuId.value == m.id, onSelect = { menuId.value = m.id }) {
                // With fill = false the text column takes only the width it needs, up to the space
                // left, so the badge sits right after the name.
                Column(Modifier.weight(1f, fill = false)) {
                    Text(m.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The date line appears only for menus with a plannedDay.
                    m.plannedDay?.let { day ->
                        Text(
                            formatDate(day, FormatStyle.MEDIUM, true),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                // The badge receives the menu's remote and isShared flags.
                StorageBadge(m.remote, m.isShared, Modifier.padding(horizontal = 8.dp))
            }
        }
        // Selected exactly when menuId is null, the mode the dialog opens in.
        TargetRow(
            selected = menuId.value == null,
            onSelect = selectNewMenu(menuId),
            content = { Text(stringResource(R.string.new_menu)) },
        )
        // The name, persons and online fields appear only in new-menu mode; their state is kept
        // when an existing menu is chosen.
        if (menuId.value == null) {
            OutlinedTextField(
                value = newName.value,
                onValueChange = updateNewName(newName),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                label = { Text(stringResource(R.string.name)) },
                singleLine = true,
            )
            // Persons here is separate from the shopping dialog's servings and starts from the
            // recipe's positive servings or Menu.DEFAULT_PERSONS.
            PersonsStepper(
                value = persons.value,
                onChange = updatePersons(persons),
                modifier = Modifier.padding(top = 12.dp),
            )
            // Same toggle as the shopping dialog, with the login state passed alongside the
            // current value.
            OnlineToggle(newOnline.value, d.loggedIn, updateNewOnline(newOnline))
        }
    }
}

/** One selectable radio row: the whole row and its radio button both trigger [onSelect]. */
@Composable
fun TargetRow(selected: Boolean, onSelect: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // selectable gives the whole row radio-group click semantics, and the RadioButton calls the
    // same onSelect. The content lambda runs in RowScope after the radio, which lets callers use
    // weight, as the menu rows do.
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, onClick = onSelect),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { RadioButton(selected = selected, onClick = onSelect); content() }
}

/** Shares a single recipe as plain text: name, description, markdown-heading-resolved
 *  ingredients/instructions and the source URL, so the receiving app gets something readable
 *  without having to parse any Kochbuch format. */
fun shareRecipe(context: Context, recipe: Recipe) {
    // The layout is a name line, then each section preceded by a blank line. For example, the name
    // "Soup" with ingredients [a heading "Base", "salt"] produces "Soup", a blank line, another
    // blank line added by the heading, "Base:", and "• salt" with Markdown removed.
    val body = buildString {
        append(recipe.name).append('\n')
        // A blank description is left out entirely, including its blank separator line.
        if (recipe.description.isNotBlank()) append('\n').append(recipe.description).append('\n')
        if (recipe.ingredients.isNotEmpty()) {
            append('\n')
            recipe.ingredients.forEach { line ->
                val heading = Markdown.heading(line)
                if (heading != null) append('\n').append("$heading:").append('\n')
                else append("• ${Markdown.plain(line)}").append('\n')
            }
        }
        if (recipe.instructions.isNotEmpty()) {
            append('\n')
            // step counts only non-heading instruction lines and is not reset at headings.
            // Instructions [step, heading, step] are numbered 1., then the heading, then 2.
            var step = 0
            recipe.instructions.forEach { line ->
                val heading = Markdown.heading(line)
                if (heading != null) append('\n').append("$heading:").append('\n')
                else append("${++step}. ${Markdown.plain(line)}").append('\n')
            }
        }
        // The source URL comes last and is omitted when blank.
        if (recipe.sourceUrl.isNotBlank()) append('\n').append(recipe.sourceUrl).append('\n')
    }
    // ACTION_SEND with text/plain; the recipe name also goes into EXTRA_SUBJECT for apps that use
    // a subject, such as mail.
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, recipe.name)
        .putExtra(Intent.EXTRA_TEXT, body)
    // Wrapping in createChooser with a null title shows the system chooser each time instead of
    // sending straight to a remembered default app.
    context.startActivity(Intent.createChooser(intent, null))
}
