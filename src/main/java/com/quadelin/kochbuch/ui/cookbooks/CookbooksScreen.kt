/*
 * Shows the cookbook list and starts every per-cookbook action from it. CookbooksViewModel
 * supplies the books together with their recipe counts as a pair, plus flows for errors, transfer
 * progress and transfer results. The account supplies session and connection. The list is a flat
 * row list of markers (AllRecipes, Section) and configs, each mapped to a composable. Row actions
 * only set dialog state or launch file pickers, and the picker results go back to the view model.
 * The rename, remove, share and transfer dialogs are drawn after the Scaffold whenever their state
 * is set.
 */
package com.quadelin.kochbuch.ui.cookbooks

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.CookbookRepository
import com.quadelin.kochbuch.data.account.Connection
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.ui.appContainer
import com.quadelin.kochbuch.ui.appViewModel
import com.quadelin.kochbuch.ui.components.AccountButton
import com.quadelin.kochbuch.ui.components.ConfirmDialog
import com.quadelin.kochbuch.ui.components.CookbookBadge
import com.quadelin.kochbuch.ui.components.EmptyState
import com.quadelin.kochbuch.ui.components.connectionColor
import com.quadelin.kochbuch.ui.components.errorMessage
import com.quadelin.kochbuch.ui.components.icon
import com.quadelin.kochbuch.ui.sharing.ShareDialog

/** File types offered when importing: cookbook zips and recipe JSON, plus generic types. */
private val IMPORT_TYPES = arrayOf(
    "application/zip",
    "application/x-zip-compressed",
    "application/json",
    "application/octet-stream",
    "text/plain",
)

/** A section title in the cookbook list. */
private data class Section(@StringRes val title: Int)

/** The "all recipes" entry at the top of the list. */
private object AllRecipes

/**
 * The start destination: the cookbooks in sections (on this device, Nextcloud, online) with
 * recipe counts and badges, and per cookbook rename, move, remove, export, import and share.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CookbooksScreen(
    openRecipe: (String, String) -> Unit,
    openCookbook: (String) -> Unit,
    openAllRecipes: () -> Unit,
    addCookbook: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    // app is used directly for the account flows and for the share dialog's server calls. vm owns
    // the list state and the transfers.
    val app = appContainer()
    val vm = appViewModel { c -> CookbooksViewModel(c) }
    // state pairs the book list with a map of recipe counts by id. A null state means nothing is
    // loaded yet.
    val state by vm.state.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val transfer by vm.transfer.collectAsStateWithLifecycle()
    val result by vm.transferResult.collectAsStateWithLifecycle()
    // session decides the logged-in status and the self id passed to sharing. connection drives
    // the online header's status dot and text.
    val session by app.account.session.collectAsStateWithLifecycle()
    val connection by app.account.connection.collectAsStateWithLifecycle()
    // Collected only so the live stream stays active while this screen is shown.
    vm.live.collectAsStateWithLifecycle()
    // Each dialog shows while its state holds a book, and setting it back to null closes it.
    // Unlike exportId and importId, these survive recomposition but not recreation.
    val renaming = remember { mutableStateOf<CookbookConfig?>(null) }
    val removing = remember { mutableStateOf<CookbookConfig?>(null) }
    val sharing = remember { mutableStateOf<CookbookConfig.Server?>(null) }
    // The book a picked file belongs to; kept by id so it outlives the file picker.
    var exportId by rememberSaveable { mutableStateOf<String?>(null) }
    var importId by rememberSaveable { mutableStateOf<String?>(null) }
    // Empty while state is null, so a picker result arriving then finds no book.
    val books = state?.first.orEmpty()

    // The book is looked up again by id when the uri comes back. A cancelled picker gives a null
    // uri, and a book removed meanwhile gives a null book; either way nothing happens.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        val book = books.find { it.id == exportId }
        if (uri != null && book != null) vm.export(book, uri)
    }
    // Same lookup as for export. A null uri or a missing book does nothing.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val book = books.find { it.id == importId }
        if (uri != null && book != null) vm.import(book, uri)
    }
    // The suggested file name is the cookbook name plus .zip, so "Soups" gives "Soups.zip".
    val onExport: (CookbookConfig) -> Unit = { exportId = it.id; exporter.launch(it.name + ".zip") }
    val onImport: (CookbookConfig) -> Unit = { importId = it.id; importer.launch(IMPORT_TYPES) }

    val snackbar = remember { SnackbarHostState() }
    // The text is resolved here because errorMessage is composable. The effect restarts when the
    // text changes. showSnackbar suspends until the snackbar is dismissed, and only then is the
    // error cleared, so a later identical error shows again.
    val errorText = error?.let { errorMessage(it) }
    LaunchedEffect(errorText) { errorText?.let { snackbar.showSnackbar(it); vm.error.value = null } }
    // Only finished transfers map to text. The when covers both result kinds and null.
    val resultText = when (val r = result) {
        is CookbooksViewModel.TransferResult.Exported -> exportResultText(r.r)
        is CookbooksViewModel.TransferResult.Imported -> importResultText(r.r)
        null -> null
    }
    // Same pattern as errors: the result is cleared after its snackbar, so the next transfer can
    // report again.
    LaunchedEffect(resultText) { resultText?.let { snackbar.showSnackbar(it); vm.transferResult.value = null } }

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.nav_cookbooks)) }, actions = { AccountButton(onOpenProfile) }) },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text(stringResource(R.string.add_cookbook)) },
                icon = { Icon(Icons.Outlined.Add, null) },
                onClick = addCookbook,
            )
        },
    ) { padding ->
        val counts = state?.second
        // Counts are null while loading, and also when state is null. A spinner replaces the list
        // then.
        if (counts == null) {
            Column(
                Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator()
                Text(stringResource(R.string.loading_cookbooks), Modifier.padding(top = 12.dp))
            }
            return@Scaffold
        }
        // With no books at all, neither the AllRecipes row nor any section is shown.
        if (books.isEmpty()) {
            EmptyState(
                icon = Icons.AutoMirrored.Outlined.MenuBook,
                title = stringResource(R.string.no_cookbooks_title),
                message = stringResource(R.string.no_cookbooks_message),
                modifier = Modifier.padding(padding),
            )
            return@Scaffold
        }
        // The order is AllRecipes, then the device, Nextcloud and online groups. The device and
        // Nextcloud titles appear only when their group has books. For example, one local book and
        // one server book give [AllRecipes, device title, local, online title, server].
        val rows: List<Any> = buildList {
            add(AllRecipes)
            val local = books.filterIsInstance<CookbookConfig.Local>()
            if (local.isNotEmpty()) add(Section(R.string.section_device))
            addAll(local)
            val nextcloud = books.filterIsInstance<CookbookConfig.Nextcloud>()
            if (nextcloud.isNotEmpty()) add(Section(R.string.section_nextcloud))
            addAll(nextcloud)
            // The online section is always there, so a logged-out user sees the way to log in.
            add(Section(R.string.section_online))
            addAll(books.filterIsInstance<CookbookConfig.Server>())
        }
        // The 96dp bottom padding lets the last row scroll clear of the floating add button.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys must be unique across row kinds: a config uses its id, a section uses a string
            // built from its resource id, and AllRecipes uses "all".
            items(
                rows.size,
                key = ItemKeyAt(rows) { row ->
                    when (row) {
                        is CookbookConfig -> row.id
                        is Section -> "section-${row.title}"
                        else -> "all"
                    }
                },
                contentType = ItemContentTypeAt(rows, NullContentType),
            ) { i ->
                when (val row = rows[i]) {
                    // AllRecipes is an object, so this branch matches it by equality.
                    AllRecipes -> ListItem(
                        headlineContent = { Text(stringResource(R.string.all_recipes), fontWeight = FontWeight.SemiBold) },
                        leadingContent = { Icon(Icons.AutoMirrored.Outlined.LibraryBooks, null) },
                        modifier = Modifier.fillMaxWidth().clickable(onClick = openAllRecipes),
                        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
                    )
                    is Section -> if (row.title == R.string.section_online) {
                        // The online section title is replaced by OnlineHeader, which draws its
                        // own title, status and login prompt.
                        OnlineHeader(session != null, connection, { vm.refreshServer() }, onOpenProfile)
                    } else {
                        SectionTitle(stringResource(row.title))
                    }
                    is CookbookConfig.Server -> {
                        // The "shared with me" book collects single shared recipes: it can only be
                        // opened and exported.
                        val own = !row.isSharedRecipes
                        // The shared-recipes collection gets only open and export. Rename and
                        // import also need canEdit. NoOpIntAction makes CookbookRow hide the move
                        // entries.
                        CookbookRow(
                            book = row,
                            count = counts[row.id],
                            onOpen = OpenServerCookbookAction(row, openCookbook),
                            onRename = if (own && row.canEdit) RenameServerCookbookAction(row, renaming) else null,
                            onMove = NoOpIntAction,
                            onRemove = if (own) RemoveServerCookbookAction(row, removing) else null,
                            onExport = ExportServerCookbookAction(row, onExport),
                            onImport = if (own && row.canEdit) ImportServerCookbookAction(row, onImport) else null,
                            onShare = if (own) ShareServerCookbookAction(row, sharing) else null,
                        )
                    }
                    is CookbookConfig -> CookbookRow(
                        book = row,
                        count = counts[row.id],
                        onOpen = OpenCookbookAction(row, openCookbook),
                        onRename = RenameCookbookAction(row, renaming),
                        onMove = MoveCookbookAction(row, vm),
                        onRemove = RemoveCookbookAction(row, removing),
                        onExport = ExportCookbookAction(row, onExport),
                        onImport = ImportCookbookAction(row, onImport),
                        onShare = null,
                    )
                }
            }
        }
    }

    // The dialog state is cleared before vm.rename is called, so the dialog closes right away.
    renaming.value?.let { book ->
        RenameDialog(book.name, onDismiss = { renaming.value = null }) { name ->
            renaming.value = null
            vm.rename(book.id, name)
        }
    }
    // ConfirmDialog calls onConfirm and then onDismiss, so vm.remove runs first and the state is
    // cleared after.
    removing.value?.let { book -> RemoveDialog(book, { vm.remove(book.id) }, { removing.value = null }) }
    // Only server books reach this dialog. canManage follows ownership, and selfId falls back to
    // an empty string without a session.
    sharing.value?.let { book ->
        ShareDialog(
            title = stringResource(R.string.share_title, book.name),
            hint = stringResource(R.string.share_cookbook_hint),
            canManage = book.isOwner,
            selfId = session?.user?.id.orEmpty(),
            load = { app.cookbooks.members(book.id) },
            share = { target, role -> app.cookbooks.share(book.id, target, role) },
            changeRole = { userId, role -> app.cookbooks.setRole(book.id, userId, role) },
            unshare = { userId -> app.cookbooks.unshare(book.id, userId) },
            invite = { target -> app.account.invite(target) },
            onDismiss = { sharing.value = null },
            // Members leave a cookbook shared with them; removing it on the server means leaving.
            onRemoveSelf = if (book.isOwner) null else ({ app.cookbooks.remove(book.id) }),
        )
    }
    // The dialog has no buttons and ignores outside taps. It goes away only when the view model
    // clears transfer.
    transfer?.let { TransferDialog(it) }
}

/** Summary of a finished export, one line per part. */
@Composable
internal fun exportResultText(r: CookbookRepository.ExportResult): String {
    // The first line is always present, and later lines appear only for nonzero counts. For
    // example, recipes 12, withoutImage 2 and failed 0 give two lines.
    val lines = mutableListOf(
        stringResource(R.string.export_done) + ": " + pluralStringResource(R.plurals.recipe_count, r.recipes, r.recipes),
    )
    if (r.withoutImage > 0) lines += stringResource(R.string.export_without_image) + ": " + r.withoutImage
    if (r.failed > 0) lines += stringResource(R.string.transfer_failed) + ": " + r.failed
    return lines.joinToString("\n")
}

/** Summary of a finished import, one line per part. */
@Composable
internal fun importResultText(r: CookbookRepository.ImportResult): String {
    // found == 0 returns the "none" text at once, whatever skipped or failed hold.
    if (r.found == 0) return stringResource(R.string.import_none)
    val lines = mutableListOf(
        stringResource(R.string.import_done) + ": " + pluralStringResource(R.plurals.recipe_count, r.imported, r.imported),
    )
    if (r.skipped > 0) lines += stringResource(R.string.import_skipped) + ": " + r.skipped
    if (r.failed > 0) lines += stringResource(R.string.transfer_failed) + ": " + r.failed
    return lines.joinToString("\n")
}

/**
 * Private to this file. The 12dp top padding separates each section from the rows above it.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        Modifier.padding(top = 12.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** The online section's title with the account's connection status and the way to log in. */
@Composable
private fun OnlineHeader(loggedIn: Boolean, connection: Connection, onRefresh: () -> Unit, onOpenProfile: () -> Unit) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { SectionTitle(stringResource(R.string.section_online)) }
            // An 8dp dot coloured by connectionColor. It carries the same 12dp top padding as the
            // title and status text beside it.
            Box(Modifier.padding(top = 12.dp, end = 6.dp).size(8.dp).clip(CircleShape).background(connectionColor(loggedIn, connection)))
            Text(
                stringResource(
                    when {
                        // Logged out takes precedence over any connection value. Any state other
                        // than online, offline or expired reads as checking.
                        !loggedIn -> R.string.status_local_only
                        connection == Connection.ONLINE -> R.string.status_online
                        connection == Connection.OFFLINE -> R.string.status_offline
                        connection == Connection.EXPIRED -> R.string.status_expired
                        else -> R.string.status_checking
                    },
                ),
                Modifier.padding(top = 12.dp),
                style = MaterialTheme.typography.labelMedium,
            )
            // Refresh is offered only with a session, since it acts on the server books.
            if (loggedIn) {
                IconButton(onClick = onRefresh) { Icon(Icons.Outlined.Refresh, stringResource(R.string.refresh)) }
            }
        }
        when {
            // A login button shows when logged out and a login-again button when the session has
            // expired. Otherwise nothing is shown below the row.
            !loggedIn -> TextButton(onClick = onOpenProfile) { Text(stringResource(R.string.store_online_login)) }
            connection == Connection.EXPIRED -> TextButton(onClick = onOpenProfile) { Text(stringResource(R.string.login_again)) }
        }
    }
}

/** One cookbook with its badge, recipe count and an overflow menu of what may be done with it. */
@Composable
private fun CookbookRow(
    book: CookbookConfig,
    count: Int?,
    onOpen: () -> Unit,
    onRename: (() -> Unit)?,
    onMove: (Int) -> Unit,
    onRemove: (() -> Unit)?,
    onExport: () -> Unit,
    onImport: (() -> Unit)?,
    onShare: (() -> Unit)?,
) {
    // null for every non-server book. That choice drives the headline, the hint line and the
    // remove label.
    val server = book as? CookbookConfig.Server
    // Each row keeps its own open/closed flag for its overflow menu.
    var menu by remember { mutableStateOf(false) }
    ListItem(
        headlineContent = {
            Text(
                if (server?.isSharedRecipes == true) stringResource(R.string.shared_with_me) else book.name,
                fontWeight = FontWeight.SemiBold,
            )
        },
        supportingContent = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CookbookBadge(book)
                    // A count of -1 could not be read; null is not known yet.
                    if (count != null && count >= 0) Text(pluralStringResource(R.plurals.recipe_count, count, count))
                }
                when {
                    // The first matching case wins. shared_with_count gets memberCount - 1, so a
                    // memberCount of 3 shows 2.
                    server == null -> Unit
                    server.isSharedRecipes -> Text(stringResource(R.string.shared_with_me_hint))
                    !server.isOwner -> Text(stringResource(R.string.from_owner, server.ownerName))
                    server.sharedWith.isNotEmpty() ->
                        Text(stringResource(R.string.shared_with_names, server.sharedWith.joinToString { it.name }))
                    server.isShared -> Text(stringResource(R.string.shared_with_count, server.memberCount - 1))
                }
            }
        },
        leadingContent = { Icon(book.type.icon(), null) },
        trailingContent = {
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Outlined.MoreVert, stringResource(R.string.more)) }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Each entry closes the menu before it runs its action.
                    val entry: @Composable (Int, () -> Unit) -> Unit = { label, action ->
                        DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = { menu = false; action() })
                    }
                    onRename?.let { entry(R.string.rename, it) }
                    // Only cookbooks kept on this device can be reordered.
                    if (onMove !== NoOpIntAction) {
                        // The offset passed on is -1 for up and 1 for down.
                        entry(R.string.move_up) { onMove(-1) }
                        entry(R.string.move_down) { onMove(1) }
                    }
                    onShare?.let { entry(R.string.manage_sharing, it) }
                    entry(R.string.export_cookbook, onExport)
                    onImport?.let { entry(R.string.import_from_file, it) }
                    // The label follows ownership: remove for a non-server book, delete for an
                    // owned server book, leave otherwise.
                    onRemove?.let {
                        entry(
                            when {
                                server == null -> R.string.remove
                                server.isOwner -> R.string.delete
                                else -> R.string.leave_cookbook
                            },
                            it,
                        )
                    }
                }
            }
        },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
    )
}

/** Confirms removing a cookbook: deleting it locally, dropping a Nextcloud link, deleting or leaving an online one. */
@Composable
private fun RemoveDialog(book: CookbookConfig, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val server = book as? CookbookConfig.Server
    ConfirmDialog(
        title = when {
            server == null -> stringResource(R.string.remove_cookbook_title)
            server.isOwner -> stringResource(R.string.delete_list_title, book.name)
            else -> stringResource(R.string.leave_title, book.name)
        },
        text = stringResource(
            when {
                // Local is tested first, so a Nextcloud book and a server book the user does not
                // own share the remote text.
                book is CookbookConfig.Local -> R.string.remove_cookbook_local
                server?.isOwner == true -> R.string.delete_online_cookbook
                else -> R.string.remove_cookbook_remote
            },
        ),
        confirmLabel = stringResource(
            when {
                server == null -> R.string.remove
                server.isOwner -> R.string.delete
                else -> R.string.leave
            },
        ),
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}

@Composable
private fun RenameDialog(current: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // The typed name survives recreation. The current name is used only as the initial value.
    var name by rememberSaveable { mutableStateOf(current) }
    // Save is disabled for a blank name, and the name is passed on untrimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.rename)) },
        text = {
            OutlinedTextField(name, { name = it }, singleLine = true, label = { Text(stringResource(R.string.name)) })
        },
        confirmButton = {
            TextButton(onClick = { onSave(name) }, enabled = name.isNotBlank()) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Progress of an export or import; it closes by itself when the transfer ends. */
@Composable
private fun TransferDialog(t: CookbooksViewModel.Transfer) {
    // An empty onDismissRequest and an empty confirm button mean the user cannot close it.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        title = { Text(stringResource(if (t.export) R.string.exporting else R.string.importing)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t.name)
                // A total of 0 or less shows an indeterminate bar. Otherwise done / total sets the
                // bar, so 3 of 12 gives 0.25.
                if (t.total > 0) {
                    LinearProgressIndicator(progress = { t.done.toFloat() / t.total }, modifier = Modifier.fillMaxWidth())
                    Text(stringResource(R.string.progress_count, t.done, t.total), style = MaterialTheme.typography.bodySmall)
                } else {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        },
    )
}
