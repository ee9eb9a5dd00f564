package com.quadelin.kochbuch.ui.shopping

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.RemoveDone
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.shopping.ShoppingList
import com.quadelin.kochbuch.data.shopping.ShoppingService
import com.quadelin.kochbuch.ui.components.EmptyState
import kotlinx.coroutines.CoroutineScope

// Opens the name dialog for copying the given list.
private fun openCopyDialog(list: ShoppingList, nameDialog: MutableState<NameDialog>) {
    nameDialog.value = NameDialog.Copy(list)
}

// Asks for confirmation before the list is deleted.
private fun openDeleteConfirm(confirmDelete: MutableState<Boolean>) {
    confirmDelete.value = true
}

@Composable
fun ShoppingListMenuItems(
    list: ShoppingList,
    vm: ShoppingListViewModel,
    confirmClear: MutableState<Boolean>,
    close: () -> Unit,
) {
    // Lists that cannot be edited get no entries at all, not even the divider.
    if (!list.canEdit) return
    // Both removing and unchecking need at least one checked item, so both items are disabled
    // without one.
    val hasChecked = list.items.any { it.checked }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.remove_checked)) },
        leadingIcon = { Icon(Icons.Outlined.DeleteSweep, contentDescription = null) },
        enabled = hasChecked,
        onClick = {
            close()
            vm.removeChecked()
        },
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.uncheck_all)) },
        leadingIcon = { Icon(Icons.Outlined.RemoveDone, contentDescription = null) },
        enabled = hasChecked,
        onClick = {
            close()
            vm.uncheckAll()
        },
    )
    // This only sets the flag that asks for confirmation; clearing happens elsewhere once
    // confirmed.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.clear_list)) },
        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
        enabled = list.items.isNotEmpty(),
        onClick = {
            close()
            confirmClear.value = true
        },
    )
    HorizontalDivider()
}

@Composable
internal fun ShoppingListContent(
    list: ShoppingList?,
    vm: ShoppingListViewModel,
    input: MutableState<String>,
    recipeAccess: androidx.compose.runtime.State<Set<Long>?>,
    chipScope: CoroutineScope,
    noAccessText: String,
    onOpenRecipe: (Long, String) -> Unit,
    selectedIds: MutableState<Set<Long>>,
    selecting: Boolean,
    toggleSelected: (Long) -> Unit,
    listState: androidx.compose.runtime.State<ShoppingService.ListState?>,
    snackbar: SnackbarHostState,
    renamingGroup: MutableState<Any?>,
    padding: PaddingValues,
) {
    if (list == null) {
        val state = listState.value
        // A null list means something different depending on load state: once loading has
        // finished, the list no longer exists; until then, including while the state is still
        // null, it is still loading.
        if (state?.loaded == true) {
            EmptyState(
                icon = Icons.Outlined.ShoppingCart,
                message = stringResource(R.string.list_gone),
                modifier = Modifier.padding(padding),
            )
        } else {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }
        // Stops here so that no list is drawn without data.
        return
    }
    // Each item lands in exactly one of open and done, split only by its checked flag.
    val open = list.items.filterNot { it.checked }
    val done = list.items.filter { it.checked }
    // Keyed on vm and input so the lambda stays the same across recompositions; it reads
    // input.value when called, so it always submits the current text and then empties the field.
    val submit: () -> Unit = remember(vm, input) {
        {
            vm.add(input.value)
            input.value = ""
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(bottom = 32.dp),
    ) {
        lazyListContent(
            list, open, done, submit, input, recipeAccess, chipScope,
            noAccessText, onOpenRecipe, snackbar, selecting, vm,
            toggleSelected, selectedIds, renamingGroup,
        )
    }
}
