/*
 * Compose UI for the menu list. MenusScreen gets a MenusViewModel built on the app container's
 * menus repository and collects its menus, error and live streams along with the account session.
 * It then shows a blank body while menus is null, an empty state when the list is empty, or a lazy
 * list of rows. Each row's overflow menu sets one of the screen's dialog state holders, and the
 * matching dialog below the Scaffold shows until its callback clears that state. The create and
 * edit dialogs share a capped description field and a planned-date row that opens a Material date
 * picker; dates move between them as ISO strings converted through UTC midnight.
 */
package com.quadelin.kochbuch.ui.menus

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
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.RestaurantMenu
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.menu.Menu
import com.quadelin.kochbuch.ui.actions.PersonsStepper
import com.quadelin.kochbuch.ui.appContainer
import com.quadelin.kochbuch.ui.components.AccountButton
import com.quadelin.kochbuch.ui.components.ConfirmDialog
import com.quadelin.kochbuch.ui.components.EmptyState
import com.quadelin.kochbuch.ui.components.errorMessage
import com.quadelin.kochbuch.ui.sharing.ShareDialog
import com.quadelin.kochbuch.ui.shopping.NameInputDialog
import com.quadelin.kochbuch.ui.shopping.OnlineToggle

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The menu list with dialogs to create, edit, delete (or leave) and share menus. Opening a menu
 * drills into its detail.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MenusScreen(
    onOpenMenu: (String) -> Unit,
    onOpenProfile: () -> Unit,
) {
    val app = appContainer()
    // The factory lambda only runs when no MenusViewModel exists yet for this ViewModelStoreOwner,
    // so later recompositions reuse the same instance and repository.
    val vm: MenusViewModel = viewModel(factory = viewModelFactory { initializer { MenusViewModel(app.menus) } })
    val menus by vm.menus.collectAsStateWithLifecycle()
    val session by app.account.session.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    // Collected only so the live stream stays active while this screen is shown.
    vm.live.collectAsStateWithLifecycle()
    // The four dialog holders below use plain remember, so an open dialog does not survive a
    // configuration change; a non-null menu means that menu's dialog is showing.
    var creating by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Menu?>(null) }
    var deleting by remember { mutableStateOf<Menu?>(null) }
    var sharing by remember { mutableStateOf<Menu?>(null) }
    val snackbar = remember { SnackbarHostState() }
    // Mapped to display text so the effect below is keyed on the message itself.
    val errorText = error?.let { errorMessage(it) }
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // error reset to null, so one error is shown once; a later error restarts the effect because
    // its key changes from null to text.
    LaunchedEffect(errorText) { errorText?.let { snackbar.showSnackbar(it); vm.error.value = null } }

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.nav_menus)) }, actions = { AccountButton(onOpenProfile) }) },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text(stringResource(R.string.new_menu)) },
                icon = { Icon(imageVector = Icons.Outlined.Add, contentDescription = null) },
                onClick = { creating = true },
            )
        },
    ) { padding ->
        val shown = menus ?: return@Scaffold
        // A null list means nothing has arrived yet and leaves the body blank; only a loaded but
        // empty list shows the empty state.
        if (shown.isEmpty()) {
            EmptyState(
                icon = Icons.Outlined.RestaurantMenu,
                title = stringResource(R.string.no_menus_title),
                message = stringResource(R.string.no_menus_message),
                modifier = Modifier.padding(padding),
            )
            // Returning from the content lambda skips the LazyColumn, so the empty state and the
            // list never show together.
            return@Scaffold
        }
        // The 96 dp bottom content padding leaves room under the last row, where the extended
        // floating action button sits.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying rows by id keeps per-row state, such as the overflow menu's open flag,
            // attached to the same menu when the list reorders; ids must be unique, since
            // LazyColumn rejects duplicate keys.
            items(shown, key = { it.id }) { menu ->
                ListItem(
                    headlineContent = { Text(menu.name, fontWeight = FontWeight.SemiBold) },
                    supportingContent = {
                        // Your next planned date reads straight off the menu list.
                        val date = menu.plannedDay
                        val summary = menuSummary(menu)
                        Column {
                            // Dish count and persons come from menuSummary, built from the plural
                            // resources.
                            Text(summary)
                            Text(
                                text = if (date != null) {
                                    // MEDIUM style with withWeekday prepends the short weekday
                                    // name, giving text of the form "<weekday>, <medium date>".
                                    stringResource(R.string.menu_next_cooking, formatDate(date, FormatStyle.MEDIUM, withWeekday = true))
                                } else {
                                    stringResource(R.string.no_date)
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    },
                    trailingContent = {
                        // Everyone gets share: the owner curates the member list, members see who's in.
                        MenuOverflow(
                            menu = menu,
                            onEdit = { editing = menu },
                            onDelete = { deleting = menu },
                            onShare = { sharing = menu },
                        )
                    },
                    modifier = Modifier.fillMaxWidth().clickable { onOpenMenu(menu.id) },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
                )
            }
        }
    }

    // On confirm, the dialog flag is cleared before the view model is asked to create the menu,
    // and onOpenMenu is handed on to vm.create.
    if (creating) {
        NewMenuDialog(loggedIn = session != null, onDismiss = { creating = false }) { name, description, date, persons, online ->
            creating = false
            vm.create(name, description, date, persons, online, onOpenMenu)
        }
    }
    // onSave clears editing before calling vm.edit, so the dialog closes at once while the edit
    // runs with the id captured from this menu.
    editing?.let { menu ->
        EditMenuDialog(
            menu = menu,
            onDismiss = { editing = null },
            onSave = { name, description, date -> editing = null; vm.edit(menu.id, name, description, date) },
        )
    }
    // One dialog serves both delete and leave; DeleteMenuDialog picks the wording from the menu's
    // remote and owner flags, and onConfirm always calls vm.delete with the id.
    deleting?.let { menu ->
        DeleteMenuDialog(menu = menu, onConfirm = { vm.delete(menu.id) }, onDismiss = { deleting = null })
    }
    // The share dialog talks to the repository directly through appContainer, not through
    // MenusViewModel.
    sharing?.let { menu ->
        ShareMenuDialog(menu = menu, onDismiss = { sharing = null })
    }
}

/** Dish count and persons of a menu as one line, e.g. "3 dishes · 4 persons". */
@Composable
fun menuSummary(menu: Menu): String =
    pluralStringResource(R.plurals.dish_count, menu.dishes.size, menu.dishes.size) +
        " · " + pluralStringResource(R.plurals.persons_count, menu.persons, menu.persons)

/**
 * The overflow menu of a menu row: share (or the member list for non-owners), edit when allowed,
 * and delete — or leave, for a synced menu someone else owns.
 */
@Composable
fun MenuOverflow(
    menu: Menu,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onShare: (() -> Unit)?,
) {
    // Each row has its own open flag, kept with the row because of the id key in the list.
    var open by remember { mutableStateOf(false) }
    // Leaving only applies to a remote menu the user does not own; a local menu or an owned remote
    // menu gets Delete.
    val leave = menu.remote && !menu.isOwner
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { open = true }) { Icon(imageVector = Icons.Outlined.MoreVert, contentDescription = null) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // A null onShare hides the share entry; MenusScreen always passes one, so every row
            // has it there.
            if (onShare != null) {
                DropdownMenuItem(
                    text = { Text(stringResource(if (menu.isOwner) R.string.share else R.string.members)) },
                    leadingIcon = { Icon(imageVector = Icons.Outlined.Share, contentDescription = null) },
                    onClick = { open = false; onShare() },
                )
            }
            // Edit is offered only when the menu's canEdit flag is true; the edit dialog can
            // therefore only open for such menus.
            if (menu.canEdit) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.edit)) },
                    leadingIcon = { Icon(imageVector = Icons.Outlined.Edit, contentDescription = null) },
                    onClick = { open = false; onEdit() },
                )
            }
            // This last entry is always present; its label switches between Leave and Delete, but
            // it always calls onDelete, and the error color marks it as destructive.
            DropdownMenuItem(
                text = { Text(stringResource(if (leave) R.string.leave else R.string.delete), color = MaterialTheme.colorScheme.error) },
                leadingIcon = { Icon(imageVector = Icons.Outlined.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error) },
                onClick = { open = false; onDelete() },
            )
        }
    }
}

/**
 * Collects a new menu's name, description, date, persons and online flag, then passes them to
 * onCreate in one call.
 */
@Composable
fun NewMenuDialog(
    loggedIn: Boolean,
    onDismiss: () -> Unit,
    onCreate: (name: String, description: String, plannedDate: String?, persons: Int, online: Boolean) -> Unit,
) {
    // Description and date use rememberSaveable and survive a configuration change; persons and
    // online use remember and go back to their defaults.
    var description by rememberSaveable { mutableStateOf("") }
    var date by rememberSaveable { mutableStateOf<String?>(null) }
    var persons by remember { mutableIntStateOf(Menu.DEFAULT_PERSONS) }
    // Online starts equal to loggedIn, and the confirm callback passes online && loggedIn, so a
    // signed-out user always sends online = false whatever the toggle holds.
    var online by remember { mutableStateOf(loggedIn) }
    NameInputDialog(
        title = stringResource(R.string.new_menu),
        initialName = stringResource(R.string.default_menu_name),
        confirmText = stringResource(R.string.create),
        onDismiss = onDismiss,
        onConfirm = { name -> onCreate(name, description, date, persons, online && loggedIn) },
        extraContent = {
            Column {
                DescriptionField(value = description, onChange = { description = it })
                PlannedDateField(date = date, onChange = { date = it })
                PersonsStepper(value = persons, onChange = { persons = it }, modifier = Modifier.padding(top = 12.dp))
                OnlineToggle(online = online, loggedIn = loggedIn, onChange = { online = it })
            }
        },
    )
}

/** Edits a menu's name, description, and planned date. */
@Composable
fun EditMenuDialog(
    menu: Menu,
    onDismiss: () -> Unit,
    onSave: (name: String, description: String, plannedDate: String?) -> Unit,
) {
    // Seeded from the menu when the dialog first composes; edits stay local until the name dialog
    // confirms.
    var description by rememberSaveable { mutableStateOf(menu.description) }
    // menu.plannedDate is the ISO string form; the list rows format menu.plannedDay instead.
    var date by rememberSaveable { mutableStateOf(menu.plannedDate) }
    // NameInputDialog owns the name field, starting from the current name; description and date
    // reach onSave through the captured state.
    NameInputDialog(
        title = stringResource(R.string.edit_menu),
        initialName = menu.name,
        confirmText = stringResource(R.string.save),
        onDismiss = onDismiss,
        onConfirm = { name -> onSave(name, description, date) },
        extraContent = {
            Column {
                DescriptionField(value = description, onChange = { description = it })
                PlannedDateField(date = date, onChange = { date = it })
            }
        },
    )
}

/**
 * take counts UTF-16 chars, so a pasted text of 2,500 chars keeps its first 2,000.
 */
private const val MAX_DESCRIPTION = 2_000

/** Multi-line description input, capped at [MAX_DESCRIPTION] characters. */
@Composable
private fun DescriptionField(value: String, onChange: (String) -> Unit) {
    // The field grows from two to five visible lines and scrolls past that.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.take(MAX_DESCRIPTION)) },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        label = { Text(stringResource(R.string.description)) },
        maxLines = 5,
        minLines = 2,
    )
}

/** Confirms deleting a menu, or leaving it when it is a synced menu owned by someone else. */
@Composable
fun DeleteMenuDialog(menu: Menu, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Same rule as MenuOverflow, so the dialog's wording matches the menu entry that opened it.
    val leave = menu.remote && !menu.isOwner
    ConfirmDialog(
        stringResource(if (leave) R.string.leave_title else R.string.delete_list_title, menu.name),
        stringResource(
            when {
                leave -> R.string.leave_menu
                menu.remote && menu.isShared -> R.string.delete_shared_menu
                else -> R.string.delete_menu_text
            },
        ),
        stringResource(if (leave) R.string.leave else R.string.delete),
        onConfirm,
        onDismiss,
    )
}

/** The share sheet of a menu: lists members and lets the owner share, change roles, unshare and invite. */
@Composable
fun ShareMenuDialog(menu: Menu, onDismiss: () -> Unit) {
    // Reads the session on its own so the current user's id can be handed to ShareDialog.
    val app = appContainer()
    val session by app.account.session.collectAsStateWithLifecycle()
    // The lambdas defer every repository call until ShareDialog invokes it, and each is bound to
    // this menu's id; invites go through the account, not the menus repository.
    ShareDialog(
        stringResource(R.string.share_title, menu.name),
        stringResource(R.string.share_menu_hint),
        menu.isOwner,
        session?.user?.id ?: "",
        { app.menus.members(menu.id) },
        { target, role -> app.menus.share(menu.id, target, role) },
        { userId, role -> app.menus.setRole(menu.id, userId, role) },
        { app.menus.unshare(menu.id, it) },
        { app.account.invite(it) },
        onDismiss,
    )
}

/**
 * The selected planned date as a tappable row. A full Material date picker, not raw text entry,
 * so the value is always a valid ISO date.
 */
@Composable
internal fun PlannedDateField(date: String?, enabled: Boolean = true, onChange: (String?) -> Unit) {
    // picking controls the date picker dialog; it is cleared on dismiss and on pick.
    var picking by remember { mutableStateOf(false) }
    // A string that fails to parse is treated like no date: the row shows the no-date text and
    // hides the clear button, though the caller's value stays as it was.
    val day = date?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    ListItem(
        headlineContent = {
            Text(
                text = if (day != null) formatDate(day, FormatStyle.FULL) else stringResource(R.string.no_date),
                color = if (day == null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
            )
        },
        overlineContent = { Text(stringResource(R.string.planned_date)) },
        leadingContent = { Icon(imageVector = Icons.Outlined.CalendarMonth, contentDescription = null) },
        trailingContent = if (day != null && enabled) {
            {
                // Shown only when a parsed date exists and the field is enabled; tapping it sends
                // null to the caller.
                IconButton(onClick = { onChange(null) }) {
                    Icon(imageVector = Icons.Outlined.Close, contentDescription = stringResource(R.string.no_date))
                }
            }
        } else {
            // Passing null instead of an empty lambda leaves the trailing slot out entirely.
            null
        },
        modifier = Modifier.padding(top = 4.dp)
            .then(if (enabled) Modifier.clickable { picking = true } else Modifier),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
    // The picked LocalDate goes back as its toString, the ISO yyyy-MM-dd form that LocalDate.parse
    // above reads again.
    if (picking) {
        PlannedDatePicker(
            initial = day,
            onDismiss = { picking = false },
            onPick = { picking = false; onChange(it.toString()) },
        )
    }
}

/**
 * Wraps the Material DatePickerDialog and turns its epoch-millis selection into a LocalDate for
 * onPick.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlannedDatePicker(
    initial: LocalDate?,
    onDismiss: () -> Unit,
    onPick: (LocalDate) -> Unit,
) {
    // The picker speaks epoch-millis at UTC; convert through the same zone so the day doesn't drift.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = (initial ?: LocalDate.now()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
    )
    // Confirm stays disabled while nothing is selected. A selection is read as millis at UTC
    // midnight and turned back through UTC, so the picked calendar day comes out unchanged in any
    // device zone. With no initial date, today in the device's default zone is preselected.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { state.selectedDateMillis?.let { onPick(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) } },
                enabled = state.selectedDateMillis != null,
            ) { Text(stringResource(R.string.ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    ) { DatePicker(state = state) }
}

/** Formats a date in the locale's style, optionally prefixed with the short weekday name. */
internal fun formatDate(day: LocalDate, style: FormatStyle, withWeekday: Boolean = false): String {
    // Both formatters use the default locale.
    var out = day.format(DateTimeFormatter.ofLocalizedDate(style))
    // The short weekday from pattern EEE is prepended only for non-FULL styles, since FULL styles
    // normally already spell out the weekday; FULL output is left exactly as the formatter gives
    // it.
    if (withWeekday && style != FormatStyle.FULL) out = day.format(DateTimeFormatter.ofPattern("EEE")) + ", " + out
    return out
}
