package com.quadelin.kochbuch.ui.shopping

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.shopping.ShoppingItem
import com.quadelin.kochbuch.data.shopping.ShoppingList

/** List sections: ungrouped items, one section per group, then the checked-off items. */
private fun LazyListScope.listSections(
    list: ShoppingList,
    ungrouped: List<ShoppingItem>,
    groups: List<Pair<String, List<ShoppingItem>>>,
    done: List<ShoppingItem>,
    selecting: Boolean,
    vm: ShoppingListViewModel,
    toggleSelected: (ShoppingItem) -> Unit,
    selectedIds: MutableState<List<String>>,
    renamingGroup: MutableState<String?>,
) {
    // Shared row content for every section.
    val row: @Composable (ShoppingItem) -> Unit = { item ->
        ItemRow(
            item,
            list.canEdit,
            item.id in selectedIds.value,
            selecting,
            onToggle = { vm.toggle(item) },
            onSelect = { toggleSelected(item) },
            onDelete = { vm.deleteItem(item) },
        )
    }

    // Keys must be unique across the whole list, since Compose lazy lists reject a key used twice,
    // so an item id may appear in only one section.
    items(ungrouped, key = { it.id }) { row(it) }

    groups.forEach { (group, groupItems) ->
        item {
            // distinct() keeps each id once when some items of the group were already selected.
            GroupHeader(
                group,
                groupItems.size,
                list.canEdit,
                onSelectAll = { selectedIds.value = (selectedIds.value + groupItems.map { it.id }).distinct() },
                onRename = { renamingGroup.value = group },
                // An empty name removes the group from its items.
                onDissolve = { vm.renameGroup(group, "") },
            )
        }
        items(groupItems, key = { it.id }) { row(it) }
    }

    // This header is shown even when nothing is checked off, for example with a count of 0.
    item {
        Text(
            text = stringResource(R.string.done_count, done.size),
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall,
        )
    }
    items(done, key = { it.id }) { row(it) }
}

/** Closes the name dialog and copies or renames the list. */
private fun confirmName(
    dialog: NameDialog,
    vm: ShoppingListViewModel,
    onOpenList: (String) -> Unit,
    nameDialog: MutableState<NameDialog?>,
    name: String,
) {
    // The dialog kind comes from the separate dialog argument, so the branch still works after the
    // state is cleared.
    nameDialog.value = null
    // Any dialog other than Copy renames the list.
    if (dialog is NameDialog.Copy) {
        vm.copy(name, onOpenList)
    } else {
        vm.rename(name)
    }
}

private fun confirmEdit(
    vm: ShoppingListViewModel,
    item: ShoppingItem,
    editing: MutableState<ShoppingItem?>,
    text: String,
) {
    editing.value = null
    vm.editText(item, text)
}

/** Moves the selected items into the given group and ends the selection. */
private fun assignGroup(
    vm: ShoppingListViewModel,
    selected: List<ShoppingItem>,
    clearSelection: () -> Unit,
    assigningGroup: MutableState<Boolean>,
    group: String,
) {
    assigningGroup.value = false
    // Ids are read from selected before clearSelection runs; toSet drops duplicates.
    vm.setGroup(selected.map { it.id }.toSet(), group)
    clearSelection()
}

private fun confirmGroupRename(
    vm: ShoppingListViewModel,
    group: String,
    renamingGroup: MutableState<String?>,
    name: String,
) {
    renamingGroup.value = null
    vm.renameGroup(group, name)
}

/** Groups shown in their own sections, sorted by name. */
private fun groupsOf(items: List<ShoppingItem>): List<Pair<String, List<ShoppingItem>>> =
    items
        .filter { it.group.isNotBlank() }
        .groupBy { it.group }
        .toList()
        .sortedBy { it.first.lowercase() }
