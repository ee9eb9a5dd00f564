package com.quadelin.kochbuch.ui.actions

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import com.quadelin.kochbuch.data.model.RecipeRef

// Menu action handlers: each closes the recipe menu, then forwards the request to the view model.

private fun addToMenuAction(
    actions: RecipeActionsViewModel,
    ref: RecipeRef,
    open: MutableState<Boolean>,
) {
    // The menu state is cleared before the request, so it stays closed even if the view model call
    // throws.
    open.value = false
    actions.requestAddToMenu(ref)
}

private fun copyAction(
    actions: RecipeActionsViewModel,
    ref: RecipeRef,
    name: String,
    open: MutableState<Boolean>,
) {
    open.value = false
    actions.requestCopy(ref, name)
}

private fun shareAction(
    actions: RecipeActionsViewModel,
    ref: RecipeRef,
    open: MutableState<Boolean>,
) {
    open.value = false
    actions.requestShare(ref)
}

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
 * label must be a string resource ID because it is resolved through stringResource; any other Int
 * fails when the item is composed.
 */
@Composable
private fun MenuItem(label: Int, icon: ImageVector, onClick: () -> Unit) {
    // The icon has no content description, so accessibility services announce only the text label.
    DropdownMenuItem(
        text = { Text(stringResource(label)) },
        leadingIcon = { Icon(icon, contentDescription = null) },
        onClick = onClick,
    )
}
