package com.quadelin.kochbuch.ui.actions

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import com.quadelin.kochbuch.data.model.RecipeRef

import kotlinx.coroutines.flow.FlowCollector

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
   * showSnackbar suspends until the snackbar closes, so events are handled one at a time and later
   * ones wait.
   */
  override suspend fun emit(value: RecipeActionsViewModel.Event) {
    when (value) {
      is RecipeActionsViewModel.Event.Deleted -> {
        // Runs before the snackbar so the caller reacts at once, not after it closes.
        onDeleted(value.ref)
        snackbar.showSnackbar(deletedText)
        Unit
      }
      is RecipeActionsViewModel.Event.Copied -> {
        // copiedText is a format pattern taking the target name; the action opens the copy in that
        // target.
        val result = snackbar.showSnackbar(String.format(copiedText, value.target.name), openText)
        if (result == SnackbarResult.ActionPerformed) onOpenRecipe(value.target.id, value.recipeId)
      }
      is RecipeActionsViewModel.Event.AddedToList -> {
        val result = snackbar.showSnackbar(String.format(addedText, value.list.name), openText)
        if (result == SnackbarResult.ActionPerformed) onOpenShoppingList(value.list.id)
      }
      is RecipeActionsViewModel.Event.AddedToMenu -> {
        // Menus reuse the shopping list's addedText pattern.
        val result = snackbar.showSnackbar(String.format(addedText, value.menuName), openText)
        if (result == SnackbarResult.ActionPerformed) onOpenMenu(value.menuId)
      }
      is RecipeActionsViewModel.Event.Share -> shareRecipe(context, value.recipe)
      RecipeActionsViewModel.Event.NoCopyTargets -> snackbar.showSnackbar(noTargetsText)
      is RecipeActionsViewModel.Event.Failed -> snackbar.showSnackbar(errorPrefix + (value.error.message ?: value.error.toString()))
    }
  }
}
