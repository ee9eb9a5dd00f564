package com.quadelin.kochbuch.ui.actions

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddShoppingCart
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.RestaurantMenu
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.model.RecipeRef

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
    // Plain remember keeps the open flag only across recompositions, so after a configuration
    // change the menu starts closed again.
    val open = remember { mutableStateOf(false) }
    Box(modifier) {
        IconButton(onClick = { open.value = true }) {
            Icon(Icons.Outlined.MoreVert, stringResource(R.string.menu))
        }
        // DropdownMenu calls onDismissRequest only for outside taps and back presses, not for item
        // clicks, so every entry below clears the flag itself before running its action.
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            if (canEdit) {
                MenuItem(R.string.edit, Icons.Outlined.Edit) {
                    open.value = false
                    onEdit()
                }
            }
            MenuItem(R.string.add_to_shopping_list, Icons.Outlined.AddShoppingCart) {
                open.value = false
                actions.requestAddToShopping(ref)
            }
            MenuItem(R.string.add_to_menu, Icons.Outlined.RestaurantMenu) {
                open.value = false
                actions.addToMenu(ref)
            }
            MenuItem(R.string.copy_to_cookbook, Icons.Outlined.ContentCopy) {
                open.value = false
                actions.copyToCookbook(ref, name)
            }
            MenuItem(R.string.share, Icons.Outlined.Share) {
                open.value = false
                actions.requestShare(ref)
            }
            // Delete follows canDelete, which falls back to canEdit when not passed. The divider
            // sets it apart from the other entries.
            if (canDelete) {
                HorizontalDivider()
                // The icon has no content description because the text label already names the
                // entry.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.delete_recipe)) },
                    onClick = {
                        open.value = false
                        actions.requestDelete(ref, name)
                    },
                    leadingIcon = { Icon(Icons.Outlined.Delete, null) },
                )
            }
        }
    }
}
