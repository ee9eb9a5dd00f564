/*
 * Shows one shopping list and lets the user add, check, edit, delete and group its items.
 * ShoppingListScreen gets a ShoppingListViewModel for the given id and keeps all UI-only state as
 * Compose state: the input text, the selected ids and the dialog flags. It hands those holders
 * down through ShoppingListContent, shoppingListItems and listSections, and each row or group
 * header turns a click into a vm call or a change to the selection. A non-empty selection swaps
 * the top bar for a selection bar and takes over the back key. Dialogs are drawn after the
 * Scaffold from the same holders, and helpers such as confirmName and assignGroup close their
 * dialog before they call the vm. shareList turns the open items into a plain-text checklist and
 * sends it through the system chooser.
 */
package com.quadelin.kochbuch.ui.shopping

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Label
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOff
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.RemoveDone
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.data.shopping.ShoppingItem
import com.quadelin.kochbuch.data.shopping.ShoppingList
import com.quadelin.kochbuch.data.shopping.ShoppingService
import com.quadelin.kochbuch.ui.components.ConfirmDialog
import com.quadelin.kochbuch.ui.components.EmptyState
import com.quadelin.kochbuch.ui.components.StorageBadge
import com.quadelin.kochbuch.ui.components.errorMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The shopping list screen: the item list, a selection mode for editing and grouping items,
 * and the list actions in the top bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
fun ShoppingListScreen(
    listId: String,
    onBack: () -> Unit,
    onOpenList: (String) -> Unit,
    onOpenRecipe: (cookbookId: String, recipeId: String) -> Unit
) {
    // The context is read once here and reused both to reach the application container and,
    // further down, to start the share chooser.
    val context = LocalContext.current
    // This cast requires the app's Application class to be KochbuchApplication; with any other
    // Application the cast throws.
    val container = (context.applicationContext as KochbuchApplication).container
    // The factory lambda runs only when the ViewModelStoreOwner has no instance yet, so listId and
    // the two services are read once per owner and recompositions reuse the same vm.
    val vm: ShoppingListViewModel = viewModel {
        ShoppingListViewModel(listId, container.shopping, container.cookbooks)
    }
    // Maps each recipe reference linked to the list to a reference the user can open, or to null;
    // the recipe chips read this map at click time, not at composition.
    val recipeAccess = vm.recipeAccess.collectAsStateWithLifecycle()
    // Chip click callbacks are not composable and cannot suspend, so they launch showSnackbar in
    // this scope, which is cancelled when the screen leaves composition.
    val chipScope = rememberCoroutineScope()
    // Resolved here because stringResource is composable and cannot be called inside the chip's
    // click lambda.
    val noAccessText = stringResource(R.string.error_no_access)
    // Both the State object and its delegated value are kept: the screen reads the value, while
    // the header and content receive the State itself and read loaded and live from it.
    val listStateHolder = vm.state.collectAsStateWithLifecycle()
    val listState by listStateHolder
    // Null both before the first load and after the list disappears; the two cases are told apart
    // through loaded.
    val list = listState?.list
    val error by vm.error.collectAsStateWithLifecycle()
    // Loaded without a list means deleted, unknown or no longer shared: the screen is left once.
    var left by remember { mutableStateOf(false) }
    // Both the gone effect and the delete callback can fire. The left flag makes onBack run at
    // most once, even when deleting the list also makes it gone.
    val leave = { if (!left) { left = true; onBack() } }
    // A null state, meaning nothing has been emitted yet, gives false. Only a state that is loaded
    // and has no list gives true.
    val gone = listState?.let { it.loaded && it.list == null } == true
    // Keyed on gone, so the effect runs again when gone flips from false to true and then leaves
    // the screen.
    LaunchedEffect(gone) { if (gone) leave() }
    // Kept with rememberSaveable so a half-typed entry survives rotation. The dialog flags below
    // use plain remember and reset on a configuration change.
    val input = rememberSaveable { mutableStateOf("") }
    val sharing = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val errorText = error?.let { errorMessage(it) }
    // Keyed on the resolved text. showSnackbar suspends until the snackbar is gone, and only then
    // is vm.error reset to null. A later error with the same text therefore changes the key again,
    // from null to the text, and is shown a second time.
    LaunchedEffect(errorText) {
        if (errorText != null) {
            snackbar.showSnackbar(errorText)
            vm.error.value = null
        }
    }
    // Holds which name dialog is open, Copy, Rename or Create, together with the list it applies
    // to. Null means no name dialog is shown.
    val nameDialog = remember { mutableStateOf<NameDialog?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }
    val confirmClear = remember { mutableStateOf(false) }
    // The item whose text is being edited; a non-null value opens the edit dialog further down.
    val editing = remember { mutableStateOf<ShoppingItem?>(null) }
    // Markierte Artikel leben im Compose-State statt im ViewModel, damit die Auswahl
    // eine Rotation überlebt; daher als Saveable.
    val selectedIdsState = rememberSaveable { mutableStateOf(setOf<String>()) }
    var selectedIds by selectedIdsState
    // The selection is rebuilt from the current items on every recomposition. Ids of items that
    // are gone drop out, and a read-only list yields an empty selection. Example: selectedIds {a,
    // b} and b is deleted remotely, so selected = [a]; once a is deleted too, selection mode ends
    // by itself.
    val selected = list?.takeIf { it.canEdit }?.items
        ?.filter { it.id in selectedIds }
        .orEmpty()
    // Selection mode has no flag of its own: it lasts exactly as long as at least one selected id
    // matches an item that is still in the list.
    val selecting = selected.isNotEmpty()
    // Adds the id when it is absent and removes it when present. Example: {a} toggled with b gives
    // {a, b}; toggled with a again gives {b}.
    val toggleSelected = { item: ShoppingItem ->
        selectedIds = if (item.id in selectedIds) selectedIds - item.id else selectedIds + item.id
    }
    val clearSelection = { selectedIds = emptySet() }
    // Enabled only while selecting, so Back first clears the selection and leaves the screen only
    // on the next press.
    BackHandler(selecting, clearSelection)
    // True while the group dialog for the selected items is open.
    val assigningGroup = remember { mutableStateOf(false) }
    // The name of the group being renamed; non-null opens the rename dialog, which is prefilled
    // with this name.
    val renamingGroup = remember { mutableStateOf<String?>(null) }
    Scaffold(
        topBar = {
            if (selecting) {
                // Selection top bar: the count, a cancel button and the bulk actions on the
                // selected items.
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
                                selected.forEach(vm::toggle)
                                clearSelection()
                            }
                        ) {
                            // Calls vm.toggle once per selected item, so a mixed selection flips
                            // each item's own state rather than setting all of them to checked.
                            // The selection is cleared afterwards.
                            Text(stringResource(R.string.mark_selected))
                        }
                        if (selected.size == 1) {
                            // Shown only for exactly one selected item, so selected.single()
                            // cannot throw. The selection is cleared so that the edit dialog
                            // stands on its own.
                            IconButton(
                                onClick = {
                                    editing.value = selected.single()
                                    clearSelection()
                                }
                            ) {
                                Icon(
                                    Icons.Default.Edit,
                                    contentDescription = stringResource(R.string.edit_item)
                                )
                            }
                        }
                        IconButton(onClick = { selected.forEach(vm::deleteItem) }) {
                            // Does not clear the selection itself. Deleted items leave `selected`
                            // once the list updates, which ends selection mode when every selected
                            // item is gone.
                            Icon(
                                Icons.Default.Delete,
                                contentDescription = stringResource(R.string.delete)
                            )
                        }
                        IconButton(onClick = { assigningGroup.value = true }) {
                            // Opens GroupDialog. The following button ungroups the selection
                            // through setGroup with an empty name and is enabled only when at
                            // least one selected item has a non-blank group.
                            Icon(
                                Icons.AutoMirrored.Filled.Label,
                                contentDescription = stringResource(R.string.assign_group)
                            )
                        }
                        IconButton({ vm.setGroup(selected.map { it.id }.toSet(), ""); clearSelection() }, enabled = selected.any { it.group.isNotBlank() }) { Icon(Icons.Filled.FolderOff, stringResource(R.string.ungroup_items)) }
                    }
                )
            } else {
                // Normal top bar: the list name with its badges, the back button and the list
                // actions.
                TopAppBar(
                    title = { ShoppingListHeader(list, listStateHolder) },
                    navigationIcon = { BackButton(onBack) },
                    actions = {
                        ShoppingListTopBarActions(list, context, sharing, nameDialog, confirmDelete, vm, confirmClear)
                    }
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        ShoppingListContent(
            list, vm, input, recipeAccess, chipScope, noAccessText, onOpenRecipe, selectedIdsState,
            selecting, toggleSelected, listStateHolder, snackbar, renamingGroup, padding,
        )
    }
    // The same dialog serves copy and rename. A copy is prefilled with the derived copy_name
    // string, a rename with the current name, and Create starts empty.
    nameDialog.value?.let { dialog ->
        NameInputDialog(
            title = stringResource(if (dialog is NameDialog.Copy) R.string.copy_list else R.string.rename),
            initialName = when (dialog) {
                is NameDialog.Copy -> stringResource(R.string.copy_name, dialog.list.name)
                is NameDialog.Rename -> dialog.list.name
                NameDialog.Create -> ""
            },
            confirmText = stringResource(R.string.save),
            onDismiss = { nameDialog.value = null },
            onConfirm = { name -> confirmName(dialog, vm, onOpenList, nameDialog, name) }
        )
    }
    // Prefilled with the item's displayText. confirmEdit closes the dialog before it passes the
    // new text to the vm.
    editing.value?.let { item ->
        NameInputDialog(
            title = stringResource(R.string.edit_item),
            initialName = item.displayText,
            confirmText = stringResource(R.string.save),
            onDismiss = { editing.value = null },
            onConfirm = { text -> confirmEdit(vm, item, editing, text) }
        )
    }
    // The prefill is the group shared by all selected items, otherwise empty. Example: ["Grill",
    // "Grill"] gives "Grill"; ["Grill", ""] has two distinct values, singleOrNull returns null,
    // and the prefill is "". Suggestions come from all items, checked ones included.
    if (assigningGroup.value && list != null) {
        GroupDialog(
            initial = selected.map { it.group }.distinct().singleOrNull().orEmpty(),
            existing = groupsOf(list.items).map { it.first },
            onDismiss = { assigningGroup.value = false },
            onConfirm = { group -> assignGroup(vm, selected, clearSelection, assigningGroup, group) }
        )
    }
    // Opens with the old group name; confirmGroupRename renames every item of that group through
    // the vm.
    renamingGroup.value?.let { oldName ->
        NameInputDialog(
            title = stringResource(R.string.rename_group),
            initialName = oldName,
            confirmText = stringResource(R.string.save),
            onDismiss = { renamingGroup.value = null },
            onConfirm = { name -> confirmGroupRename(vm, oldName, renamingGroup, name) }
        )
    }
    // vm.delete receives leave as its callback, so the screen exits after deleting. If the state
    // also turns gone, the left flag keeps onBack from running twice.
    if (confirmDelete.value && list != null) {
        DeleteListDialog(
            list = list,
            onConfirm = { vm.delete(leave) },
            onDismiss = { confirmDelete.value = false }
        )
    }
    // Member sharing is reachable only for remote lists, because the button that sets this flag
    // appears only for them.
    if (sharing.value && list != null) {
        ShareListDialog(list = list, onDismiss = { sharing.value = false })
    }
    // Emptying the list happens only through this confirmation; the menu entry just raises the
    // flag.
    if (confirmClear.value) {
        ConfirmDialog(
            title = stringResource(R.string.clear_list),
            text = stringResource(R.string.clear_list_text),
            confirmLabel = stringResource(R.string.clear),
            onConfirm = { vm.clear() },
            onDismiss = { confirmClear.value = false }
        )
    }
}

/**
 * Title column: the list name on one line, and once a list exists the storage badge and, for
 * remote lists, the live indicator.
 */
@Composable
private fun ShoppingListHeader(
    list: ShoppingList?,
    listState: State<ShoppingService.ListState?>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = list?.name ?: "",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (list != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows whether the list is remote and whether it is shared.
                StorageBadge(remote = list.remote, shared = list.isShared)
                // Local lists have no connection state, so the live indicator appears only for
                // remote ones.
                if (list.remote) {
                    // Shown as offline until a list state is available
                    LiveIndicator(
                        live = listState.value?.live == true,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
        }
    }
}

/**
 * Navigates back through the caller's onBack directly, without the left guard used when the list
 * disappears.
 */
@Composable
private fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = stringResource(R.string.back),
        )
    }
}

/**
 * Top bar actions for a loaded list; nothing is drawn while the list is still null.
 */
@Composable
private fun RowScope.ShoppingListTopBarActions(
    list: ShoppingList?,
    context: Context,
    sharing: MutableState<Boolean>,
    nameDialog: MutableState<NameDialog?>,
    confirmDelete: MutableState<Boolean>,
    vm: ShoppingListViewModel,
    confirmClear: MutableState<Boolean>,
) {
    if (list == null) return
    // Keyed on context and list, so a new list instance rebuilds the lambda and sharing uses the
    // current items.
    val onShare = remember(context, list) { { shareList(context, list) } }
    // Disabled for an empty list. shareList writes out only unchecked items, so a list whose items
    // are all checked shares just its name.
    IconButton(onClick = onShare, enabled = list.items.isNotEmpty()) {
        Icon(
            Icons.Outlined.Share,
            contentDescription = stringResource(R.string.share),
        )
    }
    // The members dialog exists only for remote lists. The label reads share for the owner and
    // members for everyone else.
    if (list.remote) {
        val onShareMembers = remember { { sharing.value = true } }
        IconButton(onClick = onShareMembers) {
            Icon(
                Icons.Outlined.PersonAdd,
                contentDescription = stringResource(
                    if (list.isOwner) R.string.share else R.string.members,
                ),
            )
        }
    }
    // Keyed on list so that the Rename dialog holds the current list object, whose name becomes
    // its prefill.
    val onRename = remember(list) { { nameDialog.value = NameDialog.Rename(list) } }
    val onCopy = remember(list) { { openCopyDialog(list, nameDialog) } }
    // Keyed on nothing, because the lambda only captures the confirmDelete holder, which stays the
    // same object.
    val onDelete = remember { { openDeleteConfirm(confirmDelete) } }
    // The trailing lambda receives close from the menu; ShoppingListMenuItems calls close before
    // each of its actions.
    ShoppingListMenu(
        list,
        onRename,
        onCopy,
        onDelete,
        null,
    ) { close -> ShoppingListMenuItems(list, vm, confirmClear, close) }
}

/**
 * A dot and a label for the connection state. The dot and text use the tertiary color when live
 * and onSurfaceVariant when offline.
 */
@Composable
fun LiveIndicator(live: Boolean, modifier: Modifier = Modifier) {
    val dotColor = if (live) {
        MaterialTheme.colorScheme.tertiary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    val labelRes = if (live) R.string.live else R.string.offline
    // The transition runs in both states, but its value is applied only while live; offline the
    // dot keeps a fixed alpha of 0.6.
    val infinite = rememberInfiniteTransition(label = "live-pulse")
    // Reverse repeat fades from 1 to 0.25 in 900 ms and back in another 900 ms, so one full pulse
    // takes 1800 ms.
    val pulseAlpha by infinite.animateFloat(
        initialValue = 1f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse-alpha",
    )
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .graphicsLayer { alpha = if (live) pulseAlpha else 0.6f }
                .background(dotColor, CircleShape),
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = stringResource(labelRes),
            style = MaterialTheme.typography.labelSmall,
            color = dotColor,
        )
    }
}

// Opens the name dialog for copying the given list.
private fun openCopyDialog(list: ShoppingList, nameDialog: MutableState<NameDialog?>) {
    nameDialog.value = NameDialog.Copy(list)
}

// Asks for confirmation before the list is deleted.
private fun openDeleteConfirm(confirmDelete: MutableState<Boolean>) {
    confirmDelete.value = true
}

/**
 * Adds the edit-only entries to the list menu; a read-only list gets none of them and no divider
 * either. Each entry closes the menu before it acts.
 */
@Composable
fun ShoppingListMenuItems(
    list: ShoppingList,
    vm: ShoppingListViewModel,
    confirmClear: MutableState<Boolean>,
    close: () -> Unit,
) {
    if (!list.canEdit) return
    // Both remove-checked and uncheck-all are disabled when no item is checked, since neither
    // would change anything.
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
    // Enabled for any non-empty list. It only raises the confirmation flag; the clearing itself
    // runs through vm.clear after the user confirms.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.clear_list)) },
        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
        enabled = list.items.isNotEmpty(),
        onClick = {
            close()
            confirmClear.value = true
        },
    )
    // The divider closes this block of entries inside the menu.
    HorizontalDivider()
}

/**
 * Body of the screen. A null list shows the gone message once loaded, or a spinner before that;
 * the screen leaves on its own as soon as it is gone, so the message shows only briefly.
 */
@Composable
internal fun ShoppingListContent(
    list: ShoppingList?,
    vm: ShoppingListViewModel,
    input: MutableState<String>,
    recipeAccess: State<Map<RecipeRef, RecipeRef?>>,
    chipScope: CoroutineScope,
    noAccessText: String,
    onOpenRecipe: (String, String) -> Unit,
    selectedIds: MutableState<Set<String>>,
    selecting: Boolean,
    toggleSelected: (ShoppingItem) -> Unit,
    listState: State<ShoppingService.ListState?>,
    snackbar: SnackbarHostState,
    renamingGroup: MutableState<String?>,
    padding: PaddingValues,
) {
    if (list == null) {
        val state = listState.value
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
        return
    }
    // Splits the items by checked flag and keeps their order; open items fill the upper sections
    // and done items the last one.
    val open = list.items.filterNot { it.checked }
    val done = list.items.filter { it.checked }
    // Remembered on vm and input. It reads input.value when called, not when created, so it never
    // sends stale text, and it clears the field after handing the text to vm.add.
    val submit: () -> Unit = remember(vm, input) {
        {
            vm.add(input.value)
            input.value = ""
        }
    }

    // Single scroll container. The bottom padding keeps the last done row from sitting against the
    // screen edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(bottom = 32.dp),
    ) {
        // All rows are emitted through the LazyListScope extension below, so every section scrolls
        // as one list.
        shoppingListItems(
            list, open, done, submit, input, recipeAccess, chipScope,
            noAccessText, onOpenRecipe, snackbar, selecting, vm,
            toggleSelected, selectedIds, renamingGroup,
        )
    }
}

// Lazy list body of the shopping list: the add-item field with its submit button,
// the recipe chip row, and the open, grouped and done item sections.
private fun LazyListScope.shoppingListItems(
    list: ShoppingList,
    open: List<ShoppingItem>,
    done: List<ShoppingItem>,
    submit: () -> Unit,
    inputState: MutableState<String>,
    recipeAccess: State<Map<RecipeRef, RecipeRef?>>,
    chipScope: CoroutineScope,
    noAccessMessage: String,
    onOpenRecipe: (String, String) -> Unit,
    snackbar: SnackbarHostState,
    selecting: Boolean,
    vm: ShoppingListViewModel,
    toggleSelected: (ShoppingItem) -> Unit,
    selectedIds: MutableState<Set<String>>,
    renamingGroup: MutableState<String?>,
) {
    // A read-only list gets this hint instead of the input field; the two conditions exclude each
    // other.
    if (!list.canEdit) {
        item {
            Text(
                "Nur lesen – du hast keine Bearbeitungsrechte.",
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
    }

    // Eingabefeld nur für Nutzer mit Bearbeitungsrechten.
    if (list.canEdit) {
        // Both the send button and the IME Done action call the same submit lambda.
        item {
            OutlinedTextField(
                value = inputState.value,
                onValueChange = { inputState.value = it },
                placeholder = { Text("Neuer Eintrag") },
                leadingIcon = { Icon(Icons.Filled.ShoppingCart, contentDescription = null) },
                trailingIcon = {
                    // Sendeschalter erst, wenn Text eingegeben ist.
                    if (inputState.value.isNotBlank()) {
                        // The button appears only for non-blank text, so the field shows no
                        // trailing icon while empty.
                        IconButton(onClick = submit) {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Hinzufügen")
                        }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                singleLine = true,
                shape = RoundedCornerShape(28.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
    }

    // Die mit der Liste verknüpften Rezepte als Schnellzugriff, für alle
    // Beteiligten sichtbar.
    if (list.recipes.isNotEmpty()) {
        // The recipe row is shown to everyone, including read-only users, whenever the list has
        // linked recipes.
        item {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip looks up recipeAccess when tapped. A reachable ref opens the recipe,
                // while a null or missing entry shows the no-access snackbar.
                items(list.recipes) { cached ->
                    AssistChip(
                        onClick = {
                            val ref = recipeAccess.value[cached.ref]
                            if (ref != null) {
                                // Opens the reachable ref rather than cached.ref, which may point
                                // somewhere the user cannot read.
                                onOpenRecipe(ref.cookbookId, ref.recipeId)
                            } else {
                                // Launched in chipScope because showSnackbar suspends and the
                                // click callback cannot.
                                chipScope.launch { snackbar.showSnackbar(noAccessMessage) }
                            }
                        },
                        label = { Text(cached.name, maxLines = 1) },
                    )
                }
            }
        }
    }

    // The hint appears for any empty list, read-only lists included.
    if (list.items.isEmpty()) {
        item {
            Text(
                "Noch leer – füge oben den ersten Punkt hinzu.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(16.dp),
            )
        }
    }

    // Ungrouped open items come first, then one block per group, then the done items.
    listSections(list, open.filter { it.group.isBlank() }, groupsOf(open), done, selecting, vm, toggleSelected, selectedIds, renamingGroup)
}

/** List sections: ungrouped items, one section per group, then the checked-off items. */
private fun LazyListScope.listSections(
    list: ShoppingList,
    ungrouped: List<ShoppingItem>,
    groups: List<Pair<String, List<ShoppingItem>>>,
    done: List<ShoppingItem>,
    selecting: Boolean,
    vm: ShoppingListViewModel,
    toggleSelected: (ShoppingItem) -> Unit,
    selectedIds: MutableState<Set<String>>,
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

    // Items are keyed by id. Each item falls into exactly one section: open and done split on
    // checked, ungrouped and grouped split on a blank group. So no key repeats across the whole
    // LazyColumn.
    items(ungrouped, key = { it.id }) { row(it) }

    // Groups come from open items only, so a group whose items are all checked gets no header, and
    // its items appear under done.
    groups.forEach { (group, groupItems) ->
        item {
            // Select-all merges the group's ids into the existing selection, which starts
            // selection mode if it was empty. Example: {x} plus a group [a, b] gives {x, a, b}.
            GroupHeader(
                group,
                groupItems.size,
                list.canEdit,
                onSelectAll = { selectedIds.value = selectedIds.value + groupItems.map { it.id } },
                onRename = { renamingGroup.value = group },
                // An empty name removes the group from its items.
                onDissolve = { vm.renameGroup(group, "") },
            )
        }
        items(groupItems, key = { it.id }) { row(it) }
    }

    // The done header is always shown, even when the count is 0.
    item {
        Text(
            text = stringResource(R.string.done_count, done.size),
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall,
        )
    }
    // Done items stay in one section whatever their group; ItemRow shows the group in their
    // subtitle instead.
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
    // The dialog is closed before the vm call, so it is gone even if the copy or rename fails.
    nameDialog.value = null
    if (dialog is NameDialog.Copy) {
        // The vm gets onOpenList so it can open the new list once the copy exists.
        vm.copy(name, onOpenList)
    } else {
        // Any non-Copy dialog renames, and that includes Create.
        vm.rename(name)
    }
}

/**
 * Closes the edit dialog first, then hands the item and the new text to vm.editText.
 */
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
    // The dialog is closed first, then the group is set for the collected ids, and the selection
    // is cleared last. The ids are read before clearSelection empties the set.
    assigningGroup.value = false
    vm.setGroup(selected.map { it.id }.toSet(), group)
    clearSelection()
}

/**
 * Closes the rename dialog, then renames the old group to the new name for all of its items.
 */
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

// A single row of the shopping list: its checkbox, its texts and its
// optional delete button.
@Composable
private fun ItemRow(
    item: ShoppingItem,
    editable: Boolean,
    selected: Boolean,
    selecting: Boolean,
    onToggle: () -> Unit,
    onSelect: () -> Unit,
    onDelete: () -> Unit,
) {
    // Muted color for checked text, subtitles and the delete icon.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // The selected background marks selected rows. The click handlers are disabled for read-only
    // lists, so such lists can neither check nor select items.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .combinedClickable(
                enabled = editable,
                // Während der Auswahl wählt ein normaler Klick den Eintrag aus,
                // sonst hakt er ihn ab.
                onClick = if (selecting) onSelect else onToggle,
                onLongClick = onSelect,
            )
            .padding(start = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled together with the row when the list is not editable.
        Checkbox(
            checked = item.checked,
            // Der Haken verhält sich wie ein Klick auf die Zeile.
            onCheckedChange = { if (selecting) onSelect() else onToggle() },
            enabled = editable,
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // A non-blank amount is set in semibold and followed by a space. Example: amount "500
            // g" and name "Mehl" give "500 g Mehl" with "500 g" in bold.
            val name = buildAnnotatedString {
                if (item.amountText.isNotBlank()) {
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                        append(item.amountText)
                    }
                    append(" ")
                }
                append(item.name)
            }
            Text(
                text = name,
                textDecoration = if (item.checked) TextDecoration.LineThrough else null,
                color = if (item.checked) muted else MaterialTheme.colorScheme.onSurface,
            )
            // Bei abgehakten Einträgen steht die Gruppe vor den Rezepten.
            val recipes = (
                listOfNotNull(item.group.takeIf { item.checked && it.isNotBlank() })
                    + item.recipes
            )
            // Example: a checked item in group "Grill" with recipes ["Steak"] shows "Grill ·
            // Steak". Open items already sit under their group header and show only their recipes.
            if (recipes.isNotEmpty()) {
                Text(
                    text = recipes.joinToString(" · "),
                    color = muted,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Hidden while selecting, so that a tap near the end of a row cannot delete the item.
        if (editable && !selecting) {
            IconButton(onClick = onDelete) {
                Icon(
                    Icons.Outlined.Close,
                    contentDescription = stringResource(R.string.remove),
                    tint = muted,
                )
            }
        }
    }
}

// GroupHeader composable: a row with the group title and count, plus an optional
// menu with select-all, rename and dissolve actions.

@Composable
private fun GroupHeader(
    group: String,
    count: Int,
    editable: Boolean,
    onSelectAll: () -> Unit,
    onRename: () -> Unit,
    onDissolve: () -> Unit,
) {
    // Header row for a group section. The title reads, for example, "Grill (3)" and is cut with an
    // ellipsis on a single line.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.Label,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            text = "$group ($count)",
            modifier = Modifier.weight(1f).padding(start = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall,
        )
        if (editable) {
            // The menu's open flag is remembered per header item and lives only while that item is
            // composed.
            val menu = remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menu.value = true }) {
                    Icon(
                        imageVector = Icons.Outlined.MoreVert,
                        contentDescription = "Weitere Aktionen",
                    )
                }
                DropdownMenu(
                    expanded = menu.value,
                    onDismissRequest = { menu.value = false },
                ) {
                    // Adds the group's items to the selection; it does not check them.
                    DropdownMenuItem(
                        text = { Text("alle auswählen") },
                        onClick = {
                            menu.value = false
                            onSelectAll()
                        },
                    )
                    // Sets renamingGroup, which opens the rename dialog on the screen.
                    DropdownMenuItem(
                        text = { Text("Gruppe umbenennen") },
                        onClick = {
                            menu.value = false
                            onRename()
                        },
                        leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null) },
                    )
                    // Passes an empty new name to renameGroup, which removes the group from all of
                    // its items.
                    DropdownMenuItem(
                        text = { Text("Gruppe auflösen") },
                        onClick = {
                            menu.value = false
                            onDissolve()
                        },
                        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
                    )
                }
            }
        }
    }
}

/**
 * Progress of a group: done counts checked items and total counts all of its items.
 */
data class GroupUi(val id: Long, val name: String, val done: Int, val total: Int) {
    /**
     * total > 0 keeps an empty group from counting as done. Example: done=3, total=3 is true;
     * done=0, total=0 is false.
     */
    val allDone: Boolean get() = total > 0 && done == total
    val hasChecked: Boolean get() = done > 0
}

/**
 * Header variant built on GroupUi: a tap calls onOpenOrCheck, a long press toggles collapse, and a
 * menu holds the group actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GroupHeader(
    g: GroupUi,
    isCollapsed: Boolean,
    canDrag: Boolean,
    onToggleCollapse: () -> Unit,
    onOpenOrCheck: () -> Unit,
    onRename: () -> Unit,
    onDissolve: () -> Unit,
    onSelectAll: () -> Unit,
) {
    // Open flag for the overflow menu, remembered for this header.
    val menu = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onOpenOrCheck,
                onLongClick = onToggleCollapse,
            )
            .padding(horizontal = 16.dp, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The handle glyph is drawn only when canDrag. The blank and the fixed 16 dp width keep
        // the titles aligned either way.
        Text(
            text = if (canDrag) "⠿" else " ",
            modifier = Modifier.padding(end = 10.dp).width(16.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The arrow points right when the group is collapsed and down when it is expanded.
        Text(
            text = if (isCollapsed) "▶" else "▼",
            modifier = Modifier.padding(end = 6.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = g.name,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The counter is hidden for empty groups and uses the primary color once every item is
        // done, for example "3/3".
        if (g.total > 0) {
            Text(
                text = "${g.done}/${g.total}",
                style = MaterialTheme.typography.labelSmall,
                color = if (g.allDone) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
        Box {
            IconButton(
                onClick = { menu.value = true },
                modifier = Modifier.then(Modifier.padding(0.dp)),
            ) {
                Icon(Icons.Outlined.MoreVert, contentDescription = "Menü")
            }
            DropdownMenu(
                expanded = menu.value,
                onDismissRequest = { menu.value = false },
            ) {
                // Hidden once the group is all done.
                if (!g.allDone) {
                    DropdownMenuItem(
                        text = { Text("Alle abhaken") },
                        onClick = { menu.value = false; onSelectAll() }
                    )
                }
                DropdownMenuItem(
                    text = { Text("Umbenennen") },
                    onClick = { menu.value = false; onRename() }
                )
                DropdownMenuItem(
                    text = { Text("Gruppe auflösen") },
                    onClick = { menu.value = false; onDissolve() }
                )
            }
        }
    }
}

/**
 * Name dialog for assigning the selection to a group, with existing groups offered as suggestion
 * chips.
 */
@Composable
private fun GroupDialog(
    initial: String,
    existing: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // rememberSaveable reads initial only when the dialog first appears, so later changes to
    // initial do not overwrite typed text.
    val nameState = rememberSaveable { mutableStateOf(initial) }
    var name by nameState
    // Fokus auf das Namensfeld, damit direkt getippt werden kann.
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once each time the dialog enters composition.
    LaunchedEffect(Unit) {
        try {
            focus.requestFocus()
        } catch (e: Throwable) {
            // Fokus-Anforderung ist best-effort.
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Gruppe benennen") },
        text = {
            Column {
                // Input is capped at 80 characters; pasting 100 characters keeps the first 80.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(80) },
                    placeholder = { Text("z.B. Grill, Drink-Vorrat, Fest") },
                    singleLine = true,
                    label = { Text("Name") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus),
                )
                // Bestehende Gruppen gleich als Vorschlag anbieten.
                if (existing.isNotEmpty()) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.padding(top = 8.dp),
                    ) {
                        // Tapping a chip replaces the whole field with that group name, and the
                        // name is still trimmed when confirmed.
                        for (g in existing) {
                            SuggestionChip(
                                onClick = { name = g },
                                label = { Text(g, maxLines = 1) },
                            )
                        }
                    }
                }
            }
        },
        confirmButton = { GroupDialogConfirmButton(onConfirm, nameState) },
        dismissButton = { GroupDialogDismissButton(onDismiss) },
    )
}

@Composable
private fun GroupNameText(g: String) = Text(g)

/**
 * Disabled for blank names, so "   " cannot be confirmed. The name is trimmed before it is passed
 * on, so " Grill " becomes "Grill".
 */
@Composable
private fun GroupDialogConfirmButton(
    onConfirm: (String) -> Unit,
    nameState: MutableState<String>,
) {
    TextButton(
        onClick = {
            onConfirm(nameState.value.trim())
        },
        enabled = nameState.value.isNotBlank(),
    ) { Text(stringResource(R.string.ok)) }
}

/**
 * Only calls onDismiss; the typed name is dropped with the dialog.
 */
@Composable
private fun GroupDialogDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
}

/** Shares the open items of a list as a plain-text checklist via the system sheet. */
private fun shareList(context: Context, list: ShoppingList) {
    // Example: a list "Woche" with open "Milch" and "Kohle" in group "Grill" gives "Woche", "☐
    // Milch", a blank line, "Grill:" and "☐ Kohle", one per line. Checked items are left out.
    val text =
        buildString {
            append(list.name).append('\n')
            val open = list.items.filterNot { it.checked }
            open.filter { it.group.isBlank() }.forEach {
                append("☐ ").append(it.displayText).append('\n')
            }
            // Groups come from open items, sorted by lowercase name. Each is preceded by a blank
            // line and headed by its name with a colon.
            for ((g, items) in groupsOf(open)) {
                append('\n').append("$g:").append('\n')
                items.forEach { append("☐ ").append(it.displayText).append('\n') }
            }
        }
    // The list name goes both into the subject and into the first line of the text.
    val send =
        Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, list.name)
            .putExtra(Intent.EXTRA_TEXT, text)
    // A chooser with a null title lets the user pick the receiving app each time.
    context.startActivity(Intent.createChooser(send, null))
}
