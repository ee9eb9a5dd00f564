/*
 * Shows one menu and lets the user edit it, add dishes and turn its dishes into a shopping list.
 * MenuScreen reads state, dialog and busy flows from a MenuViewModel created for menuId, and
 * reacts to its one-shot events. A Deleted event leads back, a Failed event shows a snackbar with
 * the error, and a ListCreated event shows a snackbar whose action opens the new list. The edit
 * and delete dialogs are driven by local flags, while the view model's dialog value drives
 * AddDishDialog and ShoppingDialog; the callbacks of all four call back into the view model.
 * ShoppingDialog keeps its own selection and builds the dish-to-recipe-and-lines map passed to
 * createShoppingList.
 */
package com.quadelin.kochbuch.ui.menus

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.RestaurantMenu
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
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

import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.menu.Dish
import com.quadelin.kochbuch.data.model.CookbookRecipe
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.search.IngredientScaler
import com.quadelin.kochbuch.data.text.Markdown
import com.quadelin.kochbuch.ui.actions.PersonsStepper
import com.quadelin.kochbuch.ui.appViewModel
import com.quadelin.kochbuch.ui.components.EmptyState
import com.quadelin.kochbuch.ui.components.RecipeImage
import com.quadelin.kochbuch.ui.components.errorMessage
import com.quadelin.kochbuch.ui.components.inlineMarkdown
import com.quadelin.kochbuch.ui.shopping.OnlineToggle

/**
 * One menu: planned date, persons and dishes, with dialogs to add a dish, make a shopping list,
 * edit and delete. A menu that is deleted or gone leaves the screen through [onBack].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MenuScreen(
    menuId: String,
    onBack: () -> Unit,
    openRecipe: (cookbookId: String, recipeId: String) -> Unit,
    openShoppingList: (String) -> Unit,
) {
    // menuId is passed both as the key and to the constructor, so the instance is tied to this one
    // menu.
    val vm = appViewModel(key = menuId) { c -> MenuViewModel(menuId, c) }
    val state by vm.state.collectAsStateWithLifecycle()
    val dialog by vm.dialog.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    // menu is null both before the first load and after a load that found nothing. gone tells the
    // two apart: while state is still null, the let yields null, null == true is false, and the
    // screen is not treated as gone.
    val menu = state?.menu
    // Loaded without a menu means unknown, deleted or no longer shared.
    val gone = state?.let { it.loaded && it.menu == null } == true
    // These flags use remember, not rememberSaveable, so an open edit or delete dialog closes
    // after a configuration change.
    var editing by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    // Holds an error from a Failed event until the snackbar effect below has shown it and cleared
    // it.
    var failure by remember { mutableStateOf<Throwable?>(null) }
    // Deleted and the vanished menu both arrive after a delete; only the first one goes back.
    var left by remember { mutableStateOf(false) }
    // Every path back that follows a delete goes through leave. Once left is set, a second call
    // does nothing, so onBack runs at most once.
    val leave = { if (!left) { left = true; onBack() } }
    val snackbar = remember { SnackbarHostState() }
    // The texts are resolved here during composition because stringResource cannot be called
    // inside the event coroutine.
    val added = stringResource(R.string.added_to_list)
    val open = stringResource(R.string.open)
    // The effect restarts whenever gone changes and calls leave only when it has become true.
    LaunchedEffect(gone) { if (gone) leave() }
    // Keyed on vm, so events are collected once for as long as this screen is composed with the
    // same view model.
    LaunchedEffect(vm) {
        vm.events.collect { ev ->
            when (ev) {
                // After a delete, both this event and the menu vanishing from state can arrive.
                // The left guard in leave keeps this from navigating back twice.
                MenuViewModel.Event.Deleted -> leave()
                is MenuViewModel.Event.Failed -> failure = ev.error
                is MenuViewModel.Event.ListCreated ->
                    if (snackbar.showSnackbar(added.format(ev.name), actionLabel = open) == SnackbarResult.ActionPerformed) {
                        // Runs only when the user tapped the open action, not when the snackbar
                        // timed out or was dismissed.
                        openShoppingList(ev.listId)
                    }
            }
        }
    }
    // errorText is null while no failure is pending, and the effect below then does nothing.
    val errorText = failure?.let { errorMessage(it) }
    // failure is reset to null after showing, so a later error with the same text changes the key
    // from null and is shown again. A different error arriving while one is shown restarts the
    // effect with the new text.
    LaunchedEffect(errorText) { errorText?.let { snackbar.showSnackbar(it); failure = null } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(menu?.name.orEmpty()) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                actions = {
                    if (menu != null) {
                        // Disabled while the menu has no dishes, since there would be no
                        // ingredient lines to pick.
                        IconButton(onClick = { vm.requestShoppingList() }, enabled = menu.dishes.isNotEmpty()) {
                            Icon(Icons.Outlined.ShoppingCart, contentDescription = stringResource(R.string.create_shopping_list))
                        }
                        // onShare is null here, so no share action is offered from this screen.
                        MenuOverflow(menu = menu, onEdit = { editing = true }, onDelete = { deleting = true }, onShare = null)
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (menu?.canEdit == true) {
                // Only menus with canEdit true get the add button; a null menu counts as not
                // editable.
                ExtendedFloatingActionButton(
                    text = { Text(stringResource(R.string.add_dish)) },
                    icon = { Icon(imageVector = Icons.Outlined.Add, contentDescription = null) },
                    onClick = { vm.requestAddDish() },
                )
            }
        },
    ) { padding ->
        if (gone) {
            // A gone menu shows this empty state until the leave effect has navigated away.
            EmptyState(
                icon = Icons.Outlined.RestaurantMenu,
                title = stringResource(R.string.menu_not_found),
                modifier = Modifier.padding(padding),
            )
            return@Scaffold
        }
        // While loading (menu null but not gone), the content area stays blank.
        val m = menu ?: return@Scaffold
        // The large bottom content padding leaves room under the last dish for the floating add
        // button.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Column {
                    // The progress bar shows while the view model reports busy. It sits above the
                    // menu fields rather than replacing them.
                    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    if (m.description.isNotBlank()) Text(m.description)
                    // The date and persons controls stay visible for menus without canEdit but are
                    // disabled.
                    PlannedDateField(date = m.plannedDate, enabled = m.canEdit, onChange = { vm.setPlannedDate(it) })
                    PersonsStepper(value = m.persons, onChange = { vm.setPersons(it) }, enabled = m.canEdit)
                    Text(
                        stringResource(R.string.menu_persons_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // With no dishes, the list is just the header item and this empty state, because the
            // items call below adds nothing.
            if (m.dishes.isEmpty()) {
                item {
                    EmptyState(
                        icon = Icons.Outlined.RestaurantMenu,
                        title = stringResource(R.string.no_dishes_title),
                        message = stringResource(R.string.no_dishes_message),
                    )
                }
            }
            items(m.dishes) { dish ->
                ListItem(
                    headlineContent = { Text(dish.name, fontWeight = FontWeight.SemiBold) },
                    leadingContent = { RecipeImage(dish.imageUrl, dish.ref.cookbookId, Modifier.size(56.dp)) },
                    trailingContent = if (m.canEdit) {
                        {
                            // Removal is by dish id, not by position in the list.
                            IconButton(onClick = { vm.removeDish(dish.id) }) {
                                Icon(Icons.Outlined.Delete, contentDescription = stringResource(R.string.remove_dish))
                            }
                        }
                    } else {
                        // Without canEdit the row gets no trailing slot at all, so read-only menus
                        // cannot remove dishes.
                        null
                    },
                    modifier = Modifier.fillMaxWidth().clickable { openRecipe(dish.ref.cookbookId, dish.ref.recipeId) },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
                )
            }
        }
    }

    // editing is cleared before vm.edit is called, so the dialog closes at once and does not wait
    // for the save.
    if (menu != null && editing) {
        EditMenuDialog(
            menu = menu,
            onDismiss = { editing = false },
            onSave = { name, description, date -> editing = false; vm.edit(name, description, date) },
        )
    }
    if (menu != null && deleting) {
        // Confirming calls vm.delete but leaves deleting set; the screen leaves through leave when
        // the Deleted event arrives or the menu vanishes.
        DeleteMenuDialog(menu = menu, onConfirm = { vm.delete() }, onDismiss = { deleting = false })
    }
    // The view model decides which of these dialogs is open; null shows none.
    when (val d = dialog) {
        is MenuViewModel.Dialog.AddDish -> AddDishDialog(d.recipes, onPick = { vm.addDish(it) }, onDismiss = { vm.dismiss() })
        is MenuViewModel.Dialog.Shopping -> ShoppingDialog(
            d = d,
            persons = menu?.persons ?: 0,
            initialName = menu?.name.orEmpty(),
            onCreate = { selected, listId, name, online -> vm.createShoppingList(selected, listId, name, online) },
            onDismiss = { vm.dismiss() },
        )
        null -> {}
    }
}

/** Recipes of all cookbooks to pick a dish from, filtered by name; a spinner while loading. */
@Composable
private fun AddDishDialog(recipes: List<CookbookRecipe>?, onPick: (CookbookRecipe) -> Unit, onDismiss: () -> Unit) {
    // The query survives configuration changes while the dialog stays open, and starts empty each
    // time the dialog enters composition.
    var query by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.add_dish)) },
        text = {
            Column {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text(stringResource(R.string.search_recipes)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // A null recipe list means loading; an empty list shows an empty result area, not
                // the spinner.
                if (recipes == null) {
                    CircularProgressIndicator(Modifier.padding(16.dp).align(Alignment.CenterHorizontally))
                } else {
                    LazyColumn(Modifier.heightIn(max = 400.dp)) {
                        // Matching is a case-insensitive substring test on the trimmed query. An
                        // empty query matches every recipe, because contains of an empty string is
                        // always true. For example, " pasta " matches "Pasta al forno".
                        items(recipes.filter { it.summary.name.contains(query.trim(), ignoreCase = true) }) { r ->
                            ListItem(
                                headlineContent = { Text(r.summary.name) },
                                supportingContent = { Text(r.cookbook.name) },
                                modifier = Modifier.clickable { onPick(r) },
                                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/**
 * The dishes' ingredient lines scaled to [persons], all selected at first (pantry lines are only
 * marked), and the target: an existing list or a new one.
 */
@Composable
private fun ShoppingDialog(
    d: MenuViewModel.Dialog.Shopping,
    persons: Int,
    initialName: String,
    onCreate: (Map<Dish, Pair<Recipe, List<String>>>, String?, String, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Deselected lines as (dish index, line index).
    val deselected = remember(d) { mutableStateListOf<Pair<Int, Int>>() }
    // Keyed on d, so a new Shopping dialog value resets every line to selected, the target to a
    // new list, the name to initialName and the online choice to loggedIn.
    var listId by remember(d) { mutableStateOf<String?>(null) }
    var newName by remember(d) { mutableStateOf(initialName) }
    // The online choice is combined with loggedIn again when creating, so a signed-out user never
    // asks for an online list even if this flag was true.
    var newOnline by remember(d) { mutableStateOf(d.loggedIn) }
    // The map is built from the recipe's unscaled lines, skipping headings and deselected pairs;
    // dishes without a recipe are left out. Dish index 1 with lines ["## Sauce", "200 g Tomaten",
    // "Salz"] and (1, 2) deselected yields ["200 g Tomaten"]. If two entries have equal Dish keys,
    // toMap keeps the last. Confirm is enabled only if some entry still has a line, and either an
    // existing list is chosen or the new name is not blank.
    val picked = d.dishes.withIndex().mapNotNull { (di, dr) ->
        dr.recipe?.let { r ->
            dr.dish to (r to r.ingredients.filterIndexed { i, line -> !Markdown.isHeading(line) && (di to i) !in deselected })
        }
    }.toMap()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.create_shopping_list)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The persons count is used both to choose the plural form and as the number shown
                // in the text.
                Text(
                    pluralStringResource(R.plurals.amounts_for_persons, persons, persons),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                d.dishes.forEachIndexed { di, dr ->
                    Text(dr.dish.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
                    Text(
                        stringResource(
                            when {
                                // A missing recipe wins over unknown servings, so an unavailable
                                // dish never shows the servings note.
                                dr.recipe == null -> R.string.dish_unavailable
                                dr.dish.servings == null -> R.string.dish_servings_unknown
                                else -> R.string.dish_scaled
                            },
                        ),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The factor is computed once per dish and applied to each of its lines for
                    // display.
                    val factor = dr.dish.factor(persons)
                    dr.recipe?.ingredients?.forEachIndexed { i, line ->
                        val heading = Markdown.heading(line)
                        // Headings are shown as labels without a checkbox, which matches their
                        // exclusion from picked, so they can never be selected.
                        if (heading != null) {
                            Text(heading, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 4.dp))
                        } else {
                            val checked = (di to i) !in deselected
                            // checked is read at composition. Toggling adds or removes the pair,
                            // which recomposes the row with the new state.
                            val toggle = { if (checked) deselected.add(di to i) else deselected.remove(di to i) }
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth().clickable { toggle() },
                            ) {
                                Checkbox(checked = checked, onCheckedChange = { toggle() })
                                Column(Modifier.weight(1f)) {
                                    // The row shows the scaled text, while picked carries the
                                    // recipe's own line.
                                    Text(inlineMarkdown(IngredientScaler.scale(line, factor)), style = MaterialTheme.typography.bodyMedium)
                                    // Pantry lines are only labelled; they start selected like
                                    // every other line.
                                    if (i in dr.pantryLines) {
                                        Text(
                                            stringResource(R.string.in_pantry),
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.tertiary,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                Text(
                    stringResource(R.string.shopping_list),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 12.dp),
                )
                // Each existing list is offered as a radio choice by its id. A null listId is
                // reserved for the new-list choice below.
                d.lists.forEach { list ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().clickable { listId = list.id },
                    ) {
                        RadioButton(selected = listId == list.id, onClick = { listId = list.id })
                        Text(list.name)
                    }
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clickable { listId = null },
                ) {
                    RadioButton(selected = listId == null, onClick = { listId = null })
                    Text(stringResource(R.string.new_shopping_list))
                }
                // The name field and online toggle appear only when a new list is chosen; their
                // values are kept if the user switches back and forth.
                if (listId == null) {
                    OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it },
                        label = { Text(stringResource(R.string.name)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OnlineToggle(newOnline, d.loggedIn) { newOnline = it }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = picked.values.any { it.second.isNotEmpty() } && (listId != null || newName.isNotBlank()),
                onClick = { onCreate(picked, listId, newName.trim(), newOnline && d.loggedIn) },
            ) { Text(stringResource(if (listId == null) R.string.create_shopping_list else R.string.add_to_shopping_list)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
