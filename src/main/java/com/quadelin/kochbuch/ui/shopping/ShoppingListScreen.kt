package com.quadelin.kochbuch.ui.shopping

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOff
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.shopping.ShoppingItem

/** Dialog for editing either the list title or a single item. */
private sealed class NameDialog {
    /**
     * Keeps the text being typed apart from the current title, so the dialog can start from the
     * old value.
     */
    data class ListTitle(val input: String) : NameDialog()
    /**
     * Holds the original item next to the edited input, so the change can be applied to that item.
     */
    data class ItemName(val item: ShoppingItem, val input: String) : NameDialog()
}

/**
 * The shopping list screen: the item list, a selection mode for editing and grouping items,
 * and the list actions in the top bar.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun ShoppingListScreen(
    onBack: () -> Unit,
    vm: ShoppingListViewModel = hiltViewModel(),
) {
    val list by vm.list.collectAsStateWithLifecycle()
    val listState by vm.listState.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val recipeAccess by vm.recipeAccess.collectAsStateWithLifecycle()
    val activity by vm.activity.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val context = LocalContext.current
    // These two flags use rememberSaveable, so they survive configuration changes and process
    // recreation. The plain remember states below (sharing, dialogs, confirmations, editing) reset
    // instead.
    var importOpen by rememberSaveable { mutableStateOf(false) }
    var showHistory by rememberSaveable { mutableStateOf(false) }
    val sharing = remember { mutableStateOf(false) }
    var input by rememberSaveable { mutableStateOf("") }
    val nameDialog = remember { mutableStateOf<NameDialog?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    // item being edited right now (null = none)
    var editing by remember { mutableStateOf<ShoppingItem?>(null) }
    // selection-based grouping: selected ids, group-name dialog, group rename/delete target
    val selectedIds = rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    // A true value opens the group-name dialog for the current selection.
    val assigningGroup = remember { mutableStateOf(false) }
    // Holds the group name targeted for rename or delete; null means no group dialog is open.
    val renamingGroup = remember { mutableStateOf<String?>(null) }

    // errors are shown once as a snackbar
    LaunchedEffect(error) {
        // showSnackbar suspends until the snackbar is dismissed, so the error is cleared only
        // afterwards. A different error in the meantime cancels this effect and restarts it with
        // the new value.
        error?.let {
            snackbar.showSnackbar(context.getString(R.string.error))
            vm.clearError()
        }
    }

    // A local copy is needed because the delegated `list` cannot be smart-cast; after the null
    // check, `l` is non-null everywhere below.
    val l = list
    if (l == null) {
        // list not (yet) loaded: the top bar stays usable
        Scaffold(
            topBar = { TopAppBar(title = {}, navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }) },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { Box(Modifier.padding(it).fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
        // Nothing below runs until the list is loaded, because everything after this point relies
        // on `l`.
        return
    }

    // The selection is matched against these displayed items. Saved ids of items that no longer
    // exist are ignored, and selection mode ends on its own once no id matches.
    val items = l.allItems.sortedForView(l.grouped)
    // the selected items (in display order) + whether selection mode is active
    val selected = items.filter { it.id in selectedIds.value }
    // An empty selection, or one holding only stale ids, shows the normal top bar.
    val selecting = selected.isNotEmpty()
    // Emptying the ids leaves selection mode, since `selecting` depends only on matched items.
    val clearSelection = { selectedIds.value = emptyList() }

    Scaffold(
        topBar = {
            if (selecting) {
                // In selection mode the top bar acts on `selected`. Edit uses single() only when
                // exactly one item is selected. Ungrouping passes an empty group name and is
                // enabled only if some selected item has a non-blank group.
                TopAppBar(
                    title = { Text(stringResource(R.string.selected_count, selected.size)) },
                    navigationIcon = { IconButton(clearSelection) { Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.selection_done)) } },
                    actions = {
                        // editing only makes sense for exactly one selected item
                        if (selected.size == 1) IconButton({ editing = selected.single(); clearSelection() }) { Icon(Icons.Filled.Edit, stringResource(R.string.edit_item)) }
                        IconButton({ assigningGroup.value = true }) { Icon(Icons.Filled.Folder, stringResource(R.string.group_assign)) }
                        IconButton({ vm.setGroup(selected.map { it.id }.toSet(), ""); clearSelection() }, enabled = selected.any { it.group.isNotBlank() }) { Icon(Icons.Filled.FolderOff, stringResource(R.string.group_unassign)) }
                    },
                )
            } else {
                // Sending the list as plain text through the system chooser is skipped while
                // listId is empty.
                TopAppBar(
                    title = { Text(l.title) },
                    navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                    actions = {
                        IconButton({ if (l.listId.isNotEmpty()) context.startActivity(android.content.Intent.createChooser(android.content.Intent(android.content.Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(android.content.Intent.EXTRA_TEXT, ShareBuilder.shoppingList(l, context)) }, null)) }) { Icon(Icons.Filled.QrCode2, null) }
                        IconButton({ sharing.value = true }) { Icon(Icons.Filled.Share, null) }
                        IconButton({ nameDialog.value = NameDialog.ListTitle(l.title) }) { Icon(Icons.Filled.Edit, null) }
                        // clears the checked items (confirmed)
                        IconButton({ confirmClear = true }, enabled = l.allItems.any { it.checked }) { Icon(Icons.Filled.DeleteSweep, stringResource(R.string.purge_checked)) }
                        // destructive: deletes the whole list (confirmed)
                        IconButton({ confirmDelete = true }) { Icon(Icons.Filled.Delete, stringResource(R.string.delete_list), tint = MaterialTheme.colorScheme.error) }
                    },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        ShoppingListContent(
            listName = l.title,
            items = items,
            activity = activity,
            recipeAccess = recipeAccess,
            grouped = l.grouped,
            selectedIds = selectedIds.value,
            selecting = selecting,
            onBack = onBack,
            padding = padding,
            callbacks = ShoppingListCallbacks(
                vm = vm,
                clearSelection = { clearSelection() },
                toggleSel = { clicked -> selectedIds.value = if (clicked.id in selectedIds.value) selectedIds.value - clicked.id else selectedIds.value + clicked.id },
                editing = { editing = it },
                openHistory = { showHistory = true },
                openImport = { importOpen = true },
                openShare = { sharing.value = true },
                openRename = { item -> nameDialog.value = NameDialog.ItemName(item, item.name) },
                openConfirmDelete = { confirmDelete = true },
                openGroupRename = { renamingGroup.value = it },
            ),
        )
    }
}
