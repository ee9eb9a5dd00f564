package com.quadelin.kochbuch.ui.shopping

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.shopping.ShoppingItem
import com.quadelin.kochbuch.data.shopping.ShoppingList
import com.quadelin.kochbuch.ui.components.ConfirmDialog
import com.quadelin.kochbuch.ui.components.errorMessage
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
fun ShoppingListScreen(
    listId: String,
    onBack: () -> Unit,
    onOpenList: (String) -> Unit,
    onOpenRecipe: (recipeId: String, cookbookId: String) -> Unit
) {
    val context = LocalContext.current
    // This cast throws if the application class is not KochbuchApplication.
    val container = (context.applicationContext as KochbuchApplication).container
    // The factory runs only when no ShoppingListViewModel exists yet for this owner. A later
    // listId for the same owner reuses the existing instance.
    val vm: ShoppingListViewModel = viewModel {
        ShoppingListViewModel(listId, container.shopping, container.cookbooks)
    }
    val recipeAccess by vm.recipeAccess.collectAsStateWithLifecycle()
    val chipScope = rememberCoroutineScope()
    val noAccessText = stringResource(R.string.error_no_access)
    val listState by vm.state.collectAsStateWithLifecycle()
    val list = listState?.list
    val error by vm.error.collectAsStateWithLifecycle()
    var input by rememberSaveable { mutableStateOf("") }
    var sharing by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val errorText = error?.let { errorMessage(it) }
    // showSnackbar suspends until the snackbar is dismissed. Resetting error afterwards lets the
    // same error be shown again later.
    LaunchedEffect(errorText) {
        if (errorText != null) {
            snackbar.showSnackbar(errorText)
            vm.error.value = null
        }
    }
    // Unlike selectedIds, these dialog flags use remember, so open dialogs close on a
    // configuration change.
    var nameDialog by remember { mutableStateOf<NameDialog?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<ShoppingItem?>(null) }
    // Markierte Artikel leben im Compose-State statt im ViewModel, damit die Auswahl
    // eine Rotation überlebt; daher als Saveable.
    var selectedIds by rememberSaveable { mutableStateOf(setOf<String>()) }
    // Selection counts only ids of items still in the list, and only while the list is editable.
    // Ids of removed items stay in selectedIds but are ignored. If editing becomes impossible,
    // selection mode ends.
    val selected = list?.takeIf { it.canEdit }?.items
        ?.filter { it.id in selectedIds }
        .orEmpty()
    val selecting = selected.isNotEmpty()
    val toggleSelected = { item: ShoppingItem ->
        selectedIds = if (item.id in selectedIds) selectedIds - item.id else selectedIds + item.id
    }
    val clearSelection = { selectedIds = emptySet() }
    // While items are selected, Back clears the selection instead of leaving the screen.
    BackHandler(selecting, clearSelection)
    var assigningGroup by remember { mutableStateOf(false) }
    var renamingGroup by remember { mutableStateOf<String?>(null) }
    Scaffold(
        topBar = {
            if (selecting) {
                TopAppBar(
                    title = { Text(stringResource(R.string.selected_count, selected.size)) },
                    navigationIcon = {
                        IconButton(onClick = clearSelection) {
                            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cancel))
                        }
                    },
                    actions = {
                        TextButton(
                            onClick = {
                                vm.toggleChecked(selected)
                                clearSelection()
                            }
                        ) {
                            Text(stringResource(R.string.mark_selected))
                        }
                        if (selected.size == 1) {
                            // Editing is offered only for exactly one selected item, which is why
                            // single() cannot throw here.
                            IconButton(
                                onClick = {
                                    editing = selected.single()
                                    clearSelection()
                                }
                            ) {
                                Icon(
                                    Icons.Default.Edit,
                                    contentDescription = stringResource(R.string.edit_item)
                                )
                            }
                        }
                        IconButton(onClick = { vm.removeItems(selected) }) {
                            Icon(
                                Icons.Default.Delete,
                                contentDescription = stringResource(R.string.delete)
                            )
                        }
                        IconButton(onClick = { assigningGroup = true }) {
                            Icon(
                                Icons.AutoMirrored.Filled.Label,
                                contentDescription = stringResource(R.string.assign_group)
                            )
                        }
                    }
                )
            } else {
                TopAppBar(
                    title = {
                        Text(
                            listState?.list?.name
                                ?: if (listState?.loading == true) {
                                    stringResource(R.string.loading)
                                } else {
                                    stringResource(R.string.shopping_list)
                                }
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = stringResource(R.string.back)
                            )
                        }
                    },
                    actions = {
                        val current = list
                        if (current != null) {
                            IconButton(
                                onClick = { nameDialog = NameDialog.Copy(current) },
                                enabled = current.canCopy,
                                modifier = Modifier.testTag(Tags.LIST_COPY)
                            ) {
                                Icon(
                                    Icons.Default.ContentCopy,
                                    contentDescription = stringResource(R.string.copy_list)
                                )
                            }
                            // System lists offer neither rename nor delete. Rename additionally
                            // requires the list to be mine, while delete does not.
                            if (!current.system) {
                                if (current.mine) {
                                    IconButton(onClick = { nameDialog = NameDialog.Rename(current) }) {
                                        Icon(
                                            Icons.Default.Edit,
                                            contentDescription = stringResource(R.string.rename)
                                        )
                                    }
                                }
                                IconButton(
                                    onClick = { confirmDelete = true },
                                    modifier = Modifier.testTag(Tags.LIST_DELETE)
                                ) {
                                    Icon(
                                        Icons.Default.Delete,
                                        contentDescription = stringResource(R.string.delete)
                                    )
                                }
                            }
                            if (current.canShare) {
                                IconButton(onClick = { sharing = true }) {
                                    Icon(
                                        Icons.Default.Share,
                                        contentDescription = stringResource(R.string.share)
                                    )
                                }
                            }
                            // Clearing is offered only when the list is editable and at least one
                            // item is checked.
                            if (current.canEdit && current.items.any { it.checked }) {
                                IconButton(onClick = { confirmClear = true }) {
                                    Icon(
                                        Icons.Default.CleaningServices,
                                        contentDescription = stringResource(R.string.clear)
                                    )
                                }
                            }
                        }
                    }
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        LoadingBox(listState, modifier = Modifier.padding(padding)) {
            val current = list
            if (current == null) return@LoadingBox
            Column(modifier = Modifier.fillMaxSize()) {
                if (current.writable && current.leaveAllowed) Text(
                    text = stringResource(R.string.list_read_only),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(16.dp)
                )
                if (current.canEdit) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        OutlinedTextField(
                            value = input,
                            onValueChange = { input = it },
                            label = { Text(stringResource(R.string.add_item_hint)) },
                            singleLine = true,
                            modifier = Modifier.weight(1f)
                        )
                        IconButton(
                            onClick = {
                                val text = input.trim()
                                if (text.isNotEmpty()) {
                                    vm.addItem(text)
                                    input = ""
                                }
                            }
                        ) {
                            Icon(Icons.Default.Add, contentDescription = stringResource(R.string.add))
                        }
                    }
                }
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .testTag(Tags.LIST_ITEMS)
                ) {
                    current.hint?.let { hint ->
                        item {
                            RecipeHintRow(
                                hint,
                                canOpen = hint.id in recipeAccess,
                                onOpen = {
                                    chipScope.launch {
                                        // recipeAccess is read again when the chip is clicked, not
                                        // when it was rendered, so access that changed in between
                                        // is still respected. The snackbar needs a coroutine,
                                        // which is why this runs in chipScope.
                                        if (hint.id in recipeAccess) {
                                            onOpenRecipe(hint.id, hint.cookbookId.orEmpty())
                                        } else {
                                            snackbar.showSnackbar(noAccessText)
                                        }
                                    }
                                }
                            )
                        }
                    }
                    for ((group, members) in groupsOf(current.items)) {
                        // The header key gets a prefix so it does not clash with item keys, which
                        // are item ids. LazyColumn rejects duplicate keys, so item ids must be
                        // unique across the whole list.
                        item(key = "header-$group") {
                            GroupRow(
                                group = group,
                                members = members,
                                canEdit = current.canEdit,
                                onRename = { renamingGroup = group },
                                onSelectAll = {
                                    val all = members.map { it.id }.toSet()
                                    selectedIds = if (all.all { id -> id in selectedIds }) {
                                        selectedIds - all
                                    } else {
                                        selectedIds + all
                                    }
                                }
                            )
                        }
                        items(members, key = { it.id }) { given ->
                            ItemRow(
                                item = given,
                                canEdit = current.canEdit,
                                selected = given.id in selectedIds,
                                selecting = selecting,
                                onToggleSelect = { toggleSelected(given) },
                                onToggle = {
                                    if (selecting) toggleSelected(given) else vm.toggle(given)
                                },
                                onDelete = { vm.remove(given) }
                            )
                        }
                    }
                }
            }
        }
    }
    nameDialog?.let { dialog ->
        NameInputDialog(
            title = stringResource(if (dialog is NameDialog.Copy) R.string.copy_list else R.string.rename),
            initialName = when (dialog) {
                is NameDialog.Copy -> stringResource(R.string.copy_name, dialog.list.name)
                is NameDialog.Rename -> dialog.list.name
                NameDialog.Create -> ""
            },
            confirmText = stringResource(R.string.save),
            onDismiss = { nameDialog = null },
            onConfirm = { name ->
                when (dialog) {
                    is NameDialog.Copy -> {
                        // The dialog is closed before the action starts, so a slow call cannot
                        // trigger a second confirm.
                        nameDialog = null
                        // The screen moves to the new list only when an id comes back.
                        vm.copyList(dialog.list, name) { id ->
                            if (id != null) onOpenList(id)
                        }
                    }
                    is NameDialog.Rename -> {
                        nameDialog = null
                        vm.rename(dialog.list, name)
                    }
                    NameDialog.Create -> {
                        nameDialog = null
                        vm.createListFor(name) { id ->
                            if (id != null) onOpenList(id)
                        }
                    }
                }
            }
        )
    }
    editing?.let { item ->
        NameInputDialog(
            title = stringResource(R.string.edit_item),
            initialName = item.displayText,
            confirmText = stringResource(R.string.save),
            onDismiss = { editing = null },
            onConfirm = { text ->
                editing = null
                vm.editItem(item, text)
            }
        )
    }
    if (assigningGroup && list != null) {
        // If all selected items share one group, it is prefilled. For example, "Obst" and "Obst"
        // give "Obst", while "Obst" and "" give "".
        GroupDialog(
            initial = selected.map { it.group }.distinct().singleOrNull().orEmpty(),
            groups = groupsOf(list.items).map { it.first },
            onDismiss = { assigningGroup = false },
            onConfirm = { group ->
                assigningGroup = false
                vm.setGroup(selected, group)
                clearSelection()
            }
        )
    }
    renamingGroup?.let { oldName ->
        NameInputDialog(
            title = stringResource(R.string.rename_group),
            initialName = oldName,
            confirmText = stringResource(R.string.save),
            onDismiss = { renamingGroup = null },
            onConfirm = { name ->
                renamingGroup = null
                vm.renameGroup(oldName, name)
            }
        )
    }
    if (confirmDelete && list != null) {
        DeleteListDialog(
            list = list,
            onConfirm = { vm.deleteCurrent(onBack) },
            onDismiss = { confirmDelete = false }
        )
    }
    if (sharing && list != null) {
        ShareListDialog(list = list, onDismiss = { sharing = false })
    }
    if (confirmClear) {
        ConfirmDialog(
            title = stringResource(R.string.clear_list),
            text = stringResource(R.string.clear_list_text),
            confirmLabel = stringResource(R.string.clear),
            onConfirm = { vm.clearCheckedItems() },
            onDismiss = { confirmClear = false }
        )
    }
}

/** Display dialogs for creating, renaming and copying lists. */
private sealed interface NameDialog {
    /** New empty list. */
    data object Create : NameDialog

    /** Rename an existing list. */
    data class Rename(val list: ShoppingList) : NameDialog

    /** Copy an existing list with a new name. */
    data class Copy(val list: ShoppingList) : NameDialog
}

/**
 * Items with an empty group are keyed by their trimmed display text, so ungrouped items with the
 * same text share one entry. Keys whose text starts with a shorter key are then folded into that
 * key. For example, keys "Milch" and "Milchreis" end up as one "Milch" entry that holds both sets
 * of items. Prefix matching is case-sensitive. Result order: named groups in order of first
 * appearance, then ungrouped keys in order of first appearance. Entries left with no items are
 * dropped.
 */
@Suppress("MagicNumber")
private fun groupsOf(items: List<ShoppingItem>): List<Pair<String, List<ShoppingItem>>> {
    val order = items.mapNotNull { it.group.ifEmpty { null } }.distinct()
    val groups = LinkedHashMap<String, MutableList<ShoppingItem>>()
    order.forEach { name -> groups[name] = mutableListOf() }
    items.filter { it.group.isEmpty() }.forEach { item ->
        groups.getOrPut(item.displayText.trim()) { mutableListOf() }.add(item)
    }
    // Names are taken longest first. A chain like "Mi", "Milch", "Milchreis" collapses step by
    // step into "Mi". The sorted list is a separate copy, so removing keys inside the loop does
    // not disturb the iteration.
    for (name in groups.keys.sortedByDescending { it.length }.toList()) {
        // This skips names that an earlier, shorter prefix has already absorbed and removed.
        if (groups.containsKey(name)) {
            // An ungrouped item whose text trims to "" produces the key "". Every other key starts
            // with "", so all of them merge into that one entry.
            groups.keys
                .filter { other ->
                    groups.containsKey(other) && other.startsWith(name) && other.length > name.length
                }
                .takeIf { it.isNotEmpty() }
                ?.let { children ->
                    groups.getOrPut(name) { mutableListOf() }
                        .addAll(children.flatMap { groups.getValue(it) })
                    // Children are removed only after their items have been copied. The parent
                    // keeps its original position in the map.
                    children.forEach { groups.remove(it) }
                }
        }
    }
    // This also drops named groups that received no items.
    return groups.filterValues { it.isNotEmpty() }.map { (name, group) -> name to group }
}
