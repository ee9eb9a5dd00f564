/*
 * Shows the shopping lists from ShoppingListsViewModel as a lazy column of cards, and opens
 * dialogs to name (create, rename, copy), delete or leave, and share a list. Three pieces of
 * screen state, nameDialog, deleting and sharing, each stay null until a card's menu or the
 * floating button sets one. The matching dialog is composed after the Scaffold so it draws over
 * the list, and it clears its own state when dismissed. ShoppingListMenu decides which actions a
 * list offers, and DeleteListDialog picks the wording. ShareListDialog binds the shopping
 * repository's member calls to the list's id for the shared ShareDialog. Errors from the view
 * model pass through a snackbar and are then cleared.
 */
package com.quadelin.kochbuch.ui.shopping

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.shopping.ShoppingList
import com.quadelin.kochbuch.ui.appContainer
import com.quadelin.kochbuch.ui.appViewModel
import com.quadelin.kochbuch.ui.components.AccountButton
import com.quadelin.kochbuch.ui.components.ConfirmDialog
import com.quadelin.kochbuch.ui.components.EmptyState
import com.quadelin.kochbuch.ui.components.StorageBadge
import com.quadelin.kochbuch.ui.components.errorMessage
import com.quadelin.kochbuch.ui.sharing.ShareDialog

/**
 * All shopping lists, online ones first, with dialogs to create, rename, copy, delete (or leave)
 * and share lists. Opening a list drills into it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShoppingListsScreen(
    openList: (String) -> Unit,
    onOpenProfile: () -> Unit,
) {
    val app = appContainer()
    // The view model is built from the container's shopping repository, and every list action on
    // this screen goes through it by list id.
    val vm = appViewModel { c -> ShoppingListsViewModel(c.shopping) }
    val lists by vm.lists.collectAsStateWithLifecycle()
    // live is only drawn while a session exists, so signed-out users see no live indicator even if
    // the flag is set.
    val live by vm.live.collectAsStateWithLifecycle()
    val session by app.account.session.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    // Which naming dialog is open, if any; null hides it, and setting it from a menu or the
    // floating button shows it.
    var nameDialog by remember { mutableStateOf<NameDialog?>(null) }
    var deleting by remember { mutableStateOf<ShoppingList?>(null) }
    var sharing by remember { mutableStateOf<ShoppingList?>(null) }
    val snackbar = remember { SnackbarHostState() }
    // errorMessage runs here in composition, so the effect below is keyed by the finished text.
    val errorText = error?.let { errorMessage(it) }
    // The effect suspends while the snackbar shows, then sets vm.error to null so the same error
    // is not shown again on the next recomposition. Clearing makes errorText null, which restarts
    // the effect with nothing to do.
    LaunchedEffect(errorText) { errorText?.let { snackbar.showSnackbar(it); vm.error.value = null } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.nav_shopping)) },
                actions = {
                    if (session != null) LiveIndicator(live, Modifier.padding(end = 8.dp))
                    AccountButton(onOpenProfile)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text(stringResource(R.string.new_shopping_list)) },
                icon = { Icon(Icons.Outlined.Add, contentDescription = null) },
                onClick = { nameDialog = NameDialog.Create },
            )
        },
    ) { padding ->
        // Nothing is drawn until the lists are loaded.
        val shown = lists ?: return@Scaffold
        // An empty, loaded list shows EmptyState instead of the column, and the return ends the
        // content lambda there.
        if (shown.isEmpty()) {
            EmptyState(
                icon = Icons.Outlined.ShoppingCart,
                title = stringResource(R.string.no_shopping_lists_title),
                message = stringResource(R.string.no_shopping_lists_message),
                modifier = Modifier.padding(padding),
            )
            return@Scaffold
        }
        // The 96 dp bottom padding leaves room below the last card, where the floating action
        // button sits.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying items by list id keeps each card's state, such as an open menu, with its list
            // when lists are added, removed or reordered.
            items(shown, key = { it.id }) { list ->
                ListItem(
                    headlineContent = { Text(list.name, fontWeight = FontWeight.SemiBold) },
                    supportingContent = {
                        Column {
                            // The item count is passed twice to pluralStringResource: once to
                            // choose the plural form and once as the format argument.
                            Text(
                                stringResource(R.string.items_open, list.openCount) + " · " +
                                    pluralStringResource(R.plurals.list_item_count, list.itemCount, list.itemCount),
                            )
                            // A list shared with me names its owner.
                            if (list.remote && !list.isOwner) {
                                Text(
                                    stringResource(R.string.from_owner, list.ownerName),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // The badge gets both flags, because a list can be online without
                            // being shared with anyone.
                            StorageBadge(list.remote, list.isShared, Modifier.padding(top = 4.dp))
                        }
                    },
                    trailingContent = {
                        ShoppingListMenu(
                            list,
                            onRename = { nameDialog = NameDialog.Rename(list) },
                            onCopy = { nameDialog = NameDialog.Copy(list) },
                            onDelete = { deleting = list },
                            onShare = if (list.remote) ({ sharing = list }) else null,
                        )
                    },
                    modifier = Modifier.fillMaxWidth().clickable { openList(list.id) },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
                )
            }
        }
    }

    // The online toggle is remembered inside this block, so it leaves composition when the dialog
    // closes and starts again from loggedIn each time a dialog opens.
    nameDialog?.let { dialog ->
        val loggedIn = session != null
        // Online by default when signed in; a list created while signed out stays on the device.
        var online by remember { mutableStateOf(loggedIn) }
        NameInputDialog(
            title = stringResource(
                when (dialog) {
                    // The title, initial name and confirm label all branch on the same dialog
                    // kind; Create is an object, compared by equality, while Rename and Copy carry
                    // the list.
                    NameDialog.Create -> R.string.new_shopping_list
                    is NameDialog.Rename -> R.string.rename
                    is NameDialog.Copy -> R.string.copy_list
                },
            ),
            initialName = when (dialog) {
                NameDialog.Create -> stringResource(R.string.default_shopping_list_name)
                is NameDialog.Rename -> dialog.list.name
                is NameDialog.Copy -> stringResource(R.string.copy_name, dialog.list.name)
            },
            confirmText = stringResource(if (dialog == NameDialog.Create) R.string.create else R.string.save),
            onDismiss = { nameDialog = null },
            onConfirm = { name ->
                nameDialog = null
                when (dialog) {
                    // The toggle only counts while still signed in, so a session that ends with
                    // the dialog open creates a list on the device. nameDialog is cleared before
                    // the call, so the dialog closes whatever the view model does next.
                    NameDialog.Create -> vm.create(name, online && loggedIn, openList)
                    is NameDialog.Rename -> vm.rename(dialog.list.id, name)
                    is NameDialog.Copy -> vm.copy(dialog.list.id, name)
                }
            },
            extraContent = {
                if (dialog == NameDialog.Create) OnlineToggle(online = online, loggedIn = loggedIn, onChange = { online = it })
            },
        )
    }
    // Confirming deletes, or leaves, through the view model by the list's id; the dialog's own
    // text comes from the same remote and owner rule as the menu.
    deleting?.let { list ->
        DeleteListDialog(list = list, onConfirm = { vm.delete(list.id) }, onDismiss = { deleting = null })
    }
    // sharing can only be set for remote lists, because local lists get a null onShare and so no
    // share entry.
    sharing?.let { list ->
        ShareListDialog(list = list, onDismiss = { sharing = null })
    }
}

/**
 * The overflow menu of a list: [items] first, then share (or the member list for non-owners),
 * rename when allowed, copy, and delete — or leave, for an online list someone else owns.
 */
@Composable
fun ShoppingListMenu(
    list: ShoppingList,
    onRename: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onShare: (() -> Unit)?,
    items: @Composable (close: () -> Unit) -> Unit = {},
) {
    // Each menu holds its own open flag, so only the card whose button was tapped shows its menu.
    var open by remember { mutableStateOf(false) }
    // The same rule decides leave versus delete in DeleteListDialog.
    val leave = list.remote && !list.isOwner
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Outlined.MoreVert, contentDescription = stringResource(R.string.more))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Caller-supplied entries come first and receive a close callback, so they can shut
            // the menu the same way the built-in entries do.
            items { open = false }
            // The entry appears only when a share callback was given. Owners see it as share,
            // other members as the member list.
            if (onShare != null) {
                DropdownMenuItem(
                    text = { Text(stringResource(if (list.isOwner) R.string.share else R.string.members)) },
                    leadingIcon = { Icon(Icons.Outlined.Share, contentDescription = null) },
                    onClick = { open = false; onShare() },
                )
            }
            // Rename is offered only when canEdit is set. Copy and delete or leave are always
            // offered.
            if (list.canEdit) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.rename)) },
                    leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null) },
                    onClick = { open = false; onRename() },
                )
            }
            DropdownMenuItem(
                text = { Text(stringResource(R.string.copy_list)) },
                leadingIcon = { Icon(Icons.Outlined.ContentCopy, contentDescription = null) },
                onClick = { open = false; onCopy() },
            )
            // The destructive entry is always last and drawn in the error colour. Like every entry
            // here, it closes the menu before calling back.
            DropdownMenuItem(
                text = { Text(stringResource(if (leave) R.string.leave else R.string.delete), color = MaterialTheme.colorScheme.error) },
                leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error) },
                onClick = { open = false; onDelete() },
            )
        }
    }
}

/** Confirms deleting a list, or leaving it when it is an online list owned by someone else. */
@Composable
fun DeleteListDialog(list: ShoppingList, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // This must match the rule in ShoppingListMenu, or the menu would say leave while the dialog
    // says delete.
    val leave = list.remote && !list.isOwner
    ConfirmDialog(
        stringResource(if (leave) R.string.leave_title else R.string.delete_list_title, list.name),
        stringResource(
            when {
                // Leave is checked first. For example, a remote, shared list owned by someone else
                // gets the leave text, not delete_shared_list. An owned remote shared list gets
                // the shared-delete text, and a local or unshared list gets the plain text.
                leave -> R.string.leave_list
                list.remote && list.isShared -> R.string.delete_shared_list
                else -> R.string.delete_list_text
            },
        ),
        stringResource(if (leave) R.string.leave else R.string.delete),
        onConfirm,
        onDismiss,
    )
}

/** The share sheet of an online list: its members, and for the owner sharing, roles and invites. */
@Composable
fun ShareListDialog(list: ShoppingList, onDismiss: () -> Unit) {
    // The dialog reads the session itself to pass the current user's id.
    val app = appContainer()
    val session by app.account.session.collectAsStateWithLifecycle()
    // Each lambda closes over list.id, so ShareDialog works only with targets, user ids and roles.
    // The invite goes through the account and is not tied to this list.
    ShareDialog(
        stringResource(R.string.share_title, list.name),
        stringResource(R.string.share_list_hint),
        list.isOwner,
        session?.user?.id ?: "",
        { app.shopping.members(list.id) },
        { target, role -> app.shopping.share(list.id, target, role) },
        { userId, role -> app.shopping.setRole(list.id, userId, role) },
        { app.shopping.unshare(list.id, it) },
        { app.account.invite(it) },
        onDismiss,
    )
}
