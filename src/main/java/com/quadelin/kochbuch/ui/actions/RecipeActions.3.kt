package com.quadelin.kochbuch.ui.actions

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.ui.components.ConfirmDialog

@Composable
fun RecipeActionsHost(
    actions: RecipeActionsViewModel,
    snackbar: SnackbarHostState,
    onOpenRecipe: (id: String, filename: String) -> Unit,
    onOpenShoppingList: (fileName: String) -> Unit,
    onDeleted: (RecipeRef) -> Unit = {},
    onOpenMenu: (fileName: String) -> Unit = {},
) {
    val dialog by actions.dialog.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // stringResource is composable and cannot be called inside the collecting coroutine, so the
    // texts are resolved here beforehand.
    val copied = stringResource(R.string.copied_to)
    val added = stringResource(R.string.added_to_list)
    val deleted = stringResource(R.string.recipe_deleted)
    val noTargets = stringResource(R.string.no_copy_targets)
    val open = stringResource(R.string.open)
    val errPrefix = stringResource(R.string.error_prefix)
    // Keyed on the view model only, so collection restarts only when a different instance is
    // passed. The callbacks and strings used are the ones from the composition that launched it.
    LaunchedEffect(actions) {
        actions.events.collect { ev ->
            when (ev) {
                is RecipeActionsViewModel.Event.Deleted -> {
                    onDeleted(ev.ref)
                    // showSnackbar suspends until the snackbar is dismissed or times out. Events
                    // are therefore handled one at a time, and the next one waits. onDeleted runs
                    // first so the caller reacts without that delay.
                    snackbar.showSnackbar(deleted)
                }
                is RecipeActionsViewModel.Event.Copied -> {
                    // The recipe opens only when the user taps the action. A dismissal or timeout
                    // does nothing.
                    snackbar.showSnackbar(
                        message = copied.format(ev.cookbookName),
                        actionLabel = open,
                    ).let { r ->
                        if (r == androidx.compose.material3.SnackbarResult.ActionPerformed) {
                            onOpenRecipe(ev.ref.recipeId, ev.ref.sourceFileName)
                        }
                    }
                }
                is RecipeActionsViewModel.Event.AddedToShoppingList -> {
                    snackbar.showSnackbar(
                        message = added.format(ev.listName),
                        actionLabel = open,
                    ).let { r ->
                        if (r == androidx.compose.material3.SnackbarResult.ActionPerformed) {
                            onOpenShoppingList(ev.fileName)
                        }
                    }
                }
                is RecipeActionsViewModel.Event.AddedToMenu -> {
                    // Inside the coroutine only the Context can resolve strings, so this one is
                    // looked up at display time.
                    snackbar.showSnackbar(
                        message = context.getString(R.string.added_to_menu).format(ev.menuLabel),
                        actionLabel = open,
                    ).let { r ->
                        if (r == androidx.compose.material3.SnackbarResult.ActionPerformed) {
                            onOpenMenu(ev.fileName)
                        }
                    }
                }
                RecipeActionsViewModel.Event.NoCopyTargets ->
                    snackbar.showSnackbar(noTargets)
                is RecipeActionsViewModel.Event.Error ->
                    snackbar.showSnackbar("$errPrefix: ${ev.message}")
            }
        }
    }
    // The view model shows at most one dialog at a time. A null value means none is shown.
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
