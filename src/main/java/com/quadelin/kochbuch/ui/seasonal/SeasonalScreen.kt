/*
 * Draws a month-by-month calendar of seasonal ingredients and lets the user search them, edit
 * them, mark them as in the pantry, and start a recipe search. The ingredient list comes from a
 * SeasonalViewModel built on the application container's seasonal source. Each recomposition runs
 * that list through the category, search-text and view-mode filters, then splits the result into
 * availability groups for the selected month. Selections live in local Compose state, while edits,
 * deletes, pantry toggles and resets go back to the view model. The private helpers draw headers,
 * rows and the legend, and the public helpers supply the twelve-segment month bar, localized month
 * names, and category icons and labels.
 */
package com.quadelin.kochbuch.ui.seasonal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Kitchen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Forest
import androidx.compose.material.icons.outlined.Grass
import androidx.compose.material.icons.outlined.Kitchen
import androidx.compose.material.icons.outlined.LocalFlorist
import androidx.compose.material.icons.outlined.Park
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material.icons.outlined.Yard
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.compose.runtime.saveable.rememberSaveable
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.model.Availability
import com.quadelin.kochbuch.data.model.IngredientCategory
import com.quadelin.kochbuch.data.model.SeasonalIngredient
import com.quadelin.kochbuch.data.search.IngredientMatcher
import com.quadelin.kochbuch.ui.components.ConfirmDialog
import java.time.LocalDate
import java.time.Month
import java.util.Locale

/**
 * Owns every piece of screen state. The action button calls onFindRecipes with "pantry" and a null
 * month while the pantry view is active, and otherwise with "season" and the selected month.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeasonalScreen(
    onBack: () -> Unit,
    onFindRecipes: (mode: String, month: Int?) -> Unit,
) {
    // The cast throws ClassCastException if the application object is not a KochbuchApplication;
    // the container it yields supplies the seasonal source handed to the view model factory.
    val container = (LocalContext.current.applicationContext as KochbuchApplication).container
    // The initializer runs only when the current ViewModelStoreOwner has no SeasonalViewModel yet,
    // so recomposition and configuration changes keep the same instance and its loaded list.
    val vm: SeasonalViewModel = viewModel(
        factory = viewModelFactory { initializer { SeasonalViewModel(container.seasonal) } }
    )
    // A null value means the list has not arrived yet; the Scaffold content returns early until
    // then, leaving only the bars and the action button on screen.
    val items by vm.items.collectAsStateWithLifecycle()
    // Captured once on first composition, so the bold marker for today's month does not move if
    // the date rolls over while the screen stays open.
    val currentMonth = remember { LocalDate.now().monthValue }

    // These four selections use rememberSaveable, so they survive configuration changes. They
    // start at the current month, the AVAILABLE view, no category and an empty query.
    var month by rememberSaveable { mutableStateOf(currentMonth) }
    var filter by rememberSaveable { mutableStateOf(ViewFilter.AVAILABLE) }
    var category by rememberSaveable { mutableStateOf<IngredientCategory?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    // The sheet, menu and dialog flags use plain remember, so an open sheet or dialog is closed
    // again after the activity is recreated.
    var editing by remember { mutableStateOf<SeasonalIngredient?>(null) }
    var menu by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }

    // The add action opens the edit sheet on a new SeasonalIngredient("", ""), and the overflow
    // menu only raises confirmReset. Both the sheet and the dialog are drawn after the Scaffold,
    // so they layer above it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(id = R.string.nav_seasonal)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                actions = {
                    IconButton(onClick = { editing = SeasonalIngredient("", "") }) {
                        Icon(Icons.Filled.Add, stringResource(id = R.string.add_ingredient))
                    }
                    Box {
                        IconButton(onClick = { menu = true }) {
                            Icon(Icons.Filled.MoreVert, null)
                        }
                        // The menu is wrapped in a Box with the overflow button so it anchors
                        // there. The item closes the menu before raising confirmReset, so the menu
                        // and the dialog never show together.
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            DropdownMenuItem(
                                text = { Text(stringResource(id = R.string.reset_calendar)) },
                                onClick = {
                                    menu = false
                                    confirmReset = true
                                },
                            )
                        }
                    }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = {
                    Text(
                        stringResource(
                            if (filter == ViewFilter.PANTRY) R.string.find_recipes_pantry
                            else R.string.find_recipes_season
                        )
                    )
                },
                icon = { Icon(Icons.Filled.Check, null) },
                onClick = {
                    if (filter == ViewFilter.PANTRY) onFindRecipes("pantry", null)
                    else onFindRecipes("season", month)
                },
            )
        },
    ) { padding ->
        val list = items ?: return@Scaffold

        // Apply filters.
        val q = IngredientMatcher.normalize(query)
        // Each item must pass every check in order. A chosen category must match, and the
        // normalized query must be a substring of one of its normalized names. The view mode then
        // decides: for example, with query "ap" and AVAILABLE in month 3, an item named "Apfel"
        // that is in storage in March passes.
        val filtered = list.filter { item ->
            if (category != null && item.category != category) return@filter false
            // Both sides go through IngredientMatcher.normalize, so the match follows whatever
            // that normalization folds together, and an empty normalized query skips the name
            // check.
            if (q.isNotEmpty() && item.allNames.none { IngredientMatcher.normalize(it).contains(q) }) return@filter false
            when (filter) {
                ViewFilter.PANTRY -> item.inPantry
                ViewFilter.AVAILABLE -> item.availabilityIn(month) != Availability.OUT_OF_SEASON
                ViewFilter.ALL -> true
            }
        }
        // Availability has only these three cases, since the when in MonthBar needs no else. So
        // every filtered item lands in exactly one of the three lists, and the out-of-season list
        // can only fill under ALL or PANTRY.
        val now = filtered.filter { it.availabilityIn(month) == Availability.IN_SEASON }
        val storage = filtered.filter { it.availabilityIn(month) == Availability.STORAGE }
        val outside = filtered.filter { it.availabilityIn(month) == Availability.OUT_OF_SEASON }
        // Each group pairs a string resource id with its items. Empty groups are dropped so no
        // header ever reads "(0)".
        val groups = listOf(
            R.string.group_in_season to now,
            R.string.group_storage to storage,
            R.string.group_out_of_season to outside,
        ).filter { it.second.isNotEmpty() }
        // Built from the full list rather than from filtered, so it ignores the query but keeps
        // the category. It is filled only in the AVAILABLE view, from items for which
        // startsAfter(month) holds.
        val upcoming = if (filter == ViewFilter.AVAILABLE)
            list.filter { it.startsAfter(month) && (category == null || it.category == category) }
        else emptyList()

        // The 96 dp bottom padding leaves room below the last row so the extended action button
        // does not cover it.
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            contentPadding = PaddingValues(bottom = 96.dp),
        ) {
            // The strip's initial index is month - 2 because chip indices start at 0, which puts
            // one earlier month before the selected chip. Month 5 starts at index 3 (April), and
            // January clamps to 0. The state only reads this value the first time it is created.
            item {
                // Month strip.
                val listState = rememberLazyListState(initialFirstVisibleItemIndex = (month - 2).coerceAtLeast(0))
                LazyRow(
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Selection follows month, while bold marks the real current month, so the two
                    // differ once the user picks another month.
                    items((1..12).toList()) { m ->
                        FilterChip(
                            selected = m == month,
                            onClick = { month = m },
                            label = {
                                Text(
                                    monthName(m),
                                    fontWeight = if (m == currentMonth) FontWeight.Bold else null,
                                )
                            },
                        )
                    }
                }
            }
            item {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // View-mode chips act as a single choice, so one ViewFilter is always
                    // selected.
                    items(ViewFilter.entries) { f ->
                        FilterChip(
                            selected = filter == f,
                            onClick = { filter = f },
                            label = {
                                Text(
                                    stringResource(
                                        when (f) {
                                            ViewFilter.AVAILABLE -> R.string.filter_available
                                            ViewFilter.ALL -> R.string.filter_all
                                            ViewFilter.PANTRY -> R.string.filter_pantry
                                        }
                                    )
                                )
                            },
                        )
                    }
                    // Only a gap between the view-mode chips and the category chips, which share
                    // this row.
                    item { Spacer(Modifier.width(8.dp)) }
                    // Tapping the selected category again clears it to null, which turns off
                    // category filtering both here and in the upcoming list.
                    items(IngredientCategory.entries) { c ->
                        FilterChip(
                            selected = category == c,
                            onClick = { category = if (category == c) null else c },
                            label = { Text(categoryLabel(c)) },
                        )
                    }
                }
            }
            item {
                // Every keystroke updates query, and the next recomposition reruns the whole
                // filter chain.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    placeholder = { Text(stringResource(id = R.string.search_ingredients)) },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    trailingIcon = {
                        if (query.isNotEmpty()) {
                            // The clear button is shown only while the query is not empty.
                            IconButton(onClick = { query = "" }) {
                                Icon(Icons.Filled.Close, null)
                            }
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(28.dp),
                )
            }
            // The legend uses the same two colors that MonthBar uses for in-season and storage
            // months.
            item { Legend() }

            // The empty message depends only on filtered, so the upcoming section can still appear
            // below it.
            if (filtered.isEmpty()) {
                item {
                    Text(
                        stringResource(id = R.string.no_matches),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                    )
                }
            }

            // Header keys use "h-" plus the resource id, and row keys prefix the id with that same
            // title id. This keeps keys unique across groups and apart from the "up-" keys below.
            groups.forEach { (title, groupItems) ->
                item(key = "h-$title") {
                    GroupHeader(stringResource(title), groupItems.size)
                }
                items(groupItems, key = { "$title-${it.id}" }) { item ->
                    IngredientRow(
                        item = item,
                        month = month,
                        onClick = { editing = item },
                        onPantry = { vm.setPantry(item.id, it) },
                    )
                }
            }

            // The upcoming rows reuse IngredientRow, so tapping one opens the same edit sheet and
            // the pantry button works the same way.
            if (upcoming.isNotEmpty()) {
                item(key = "h-upcoming") {
                    GroupHeader(stringResource(id = R.string.group_upcoming), upcoming.size)
                }
                items(upcoming, key = { "up-${it.id}" }) { item ->
                    IngredientRow(
                        item = item,
                        month = month,
                        onClick = { editing = item },
                        onPantry = { vm.setPantry(item.id, it) },
                    )
                }
            }
        }
    }

    // The sheet shows whenever editing is not null. Saving and deleting both call the view model
    // and then clear editing, which closes the sheet. onDelete is null for items with a blank id,
    // so a new item offers no delete.
    editing?.let { item ->
        SeasonalEditSheet(
            ingredient = item,
            onDismiss = { editing = null },
            onSave = {
                vm.save(it)
                editing = null
            },
            onDelete = if (item.id.isBlank()) null else {
                {
                    vm.delete(item.id)
                    editing = null
                }
            },
        )
    }

    // Only dismissal lowers confirmReset; confirming calls vm.reset().
    if (confirmReset) {
        ConfirmDialog(
            title = stringResource(id = R.string.reset_calendar),
            text = stringResource(id = R.string.reset_calendar_text),
            confirmLabel = stringResource(id = R.string.reset),
            onConfirm = { vm.reset() },
            onDismiss = { confirmReset = false },
        )
    }
}

/**
 * Renders the group title followed by its item count in parentheses, such as "title (4)".
 */
@Composable
private fun GroupHeader(title: String, count: Int) {
    Text(
        text = "$title ($count)",
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * onPantry receives the new checked state from IconToggleButton, and onClick opens the editor for
 * the whole row.
 */
@Composable
private fun IngredientRow(
    item: SeasonalIngredient,
    month: Int,
    onClick: () -> Unit,
    onPantry: (Boolean) -> Unit,
) {
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        headlineContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    item.name,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The "last month" label appears only when item.endsAfter(month) holds, and it
                // sits after the name, which fills the remaining width and is cut short with an
                // ellipsis.
                if (item.endsAfter(month)) {
                    Text(
                        " · " + stringResource(id = R.string.last_month),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.tertiary,
                    )
                }
            }
        },
        supportingContent = {
            // Month bar: 12 marks, selected month highlighted.
            MonthBar(
                item = item,
                highlight = month,
                modifier = Modifier.padding(top = 6.dp),
            )
        },
        leadingContent = {
            Icon(
                item.category.icon(),
                null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        trailingContent = {
            IconToggleButton(
                checked = item.inPantry,
                onCheckedChange = onPantry,
            ) {
                // The filled or outlined icon, its tint and its content description all follow
                // item.inPantry, so the spoken action matches what a tap will do.
                Icon(
                    if (item.inPantry) Icons.Filled.Kitchen
                    else Icons.Outlined.Kitchen,
                    stringResource(
                        if (item.inPantry) R.string.pantry_remove else R.string.pantry_add
                    ),
                    tint = if (item.inPantry) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
    )
}

/** Twelve little segments; fully colored months are "in season", half-alpha
 *  months are "storable", the highlighted month is outlined. */
@Composable
fun MonthBar(item: SeasonalIngredient, highlight: Int?, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Always draws exactly twelve segments, one for each month from 1 to 12, whatever the
        // item's data.
        for (m in 1..12) {
            // The storage color with alpha 0.45 matches the one in Legend, so changing either one
            // means changing both.
            val color = when (item.availabilityIn(m)) {
                Availability.IN_SEASON -> MaterialTheme.colorScheme.primary
                Availability.STORAGE -> MaterialTheme.colorScheme.tertiary.copy(alpha = 0.45f)
                Availability.OUT_OF_SEASON -> MaterialTheme.colorScheme.surfaceVariant
            }
            // The outline goes on after clipping and the background fill, with the same 2 dp
            // corner shape. A null highlight never outlines any segment.
            Box(
                modifier = Modifier
                    .size(width = 14.dp, height = 8.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(color)
                    .then(
                        if (highlight != null && m == highlight)
                            Modifier.border(1.dp, MaterialTheme.colorScheme.onSurface, RoundedCornerShape(2.dp))
                        else Modifier
                    ),
            )
        }
    }
}

/**
 * Explains only the two colored states; an out-of-season segment has no legend entry.
 */
@Composable
private fun Legend() {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LegendItem(MaterialTheme.colorScheme.primary, stringResource(id = R.string.legend_season))
        LegendItem(
            MaterialTheme.colorScheme.tertiary.copy(alpha = 0.45f),
            stringResource(id = R.string.legend_storage),
        )
    }
}

/**
 * The swatch has the same 14 by 8 dp size and corner radius as a MonthBar segment, so it looks the
 * same.
 */
@Composable
private fun LegendItem(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(width = 14.dp, height = 8.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(color),
        )
        Text(
            label,
            modifier = Modifier.padding(start = 6.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Month.of throws DateTimeException for values outside 1 to 12. The locale is read on each call,
 * and the default style gives the short standalone form.
 */
fun monthName(month: Int, style: java.time.format.TextStyle = java.time.format.TextStyle.SHORT_STANDALONE): String =
    Month.of(month).getDisplayName(style, Locale.getDefault())

/**
 * The when has no else branch, so adding an IngredientCategory value causes a compile error here
 * until it gets an icon.
 */
fun IngredientCategory.icon(): ImageVector = when (this) {
    IngredientCategory.VEGETABLE -> Icons.Outlined.Yard
    IngredientCategory.FRUIT -> Icons.Outlined.Park
    IngredientCategory.SALAD -> Icons.Outlined.Spa
    IngredientCategory.HERB -> Icons.Outlined.Grass
    IngredientCategory.MUSHROOM -> Icons.Outlined.Forest
    IngredientCategory.NUT -> Icons.Outlined.LocalFlorist
    IngredientCategory.OTHER -> Icons.Outlined.Kitchen
}

/**
 * Composable only because stringResource needs a composition; like icon(), it must cover every
 * category.
 */
@Composable
fun categoryLabel(c: IngredientCategory): String = stringResource(
    when (c) {
        IngredientCategory.VEGETABLE -> R.string.cat_vegetable
        IngredientCategory.FRUIT -> R.string.cat_fruit
        IngredientCategory.SALAD -> R.string.cat_salad
        IngredientCategory.HERB -> R.string.cat_herb
        IngredientCategory.MUSHROOM -> R.string.cat_mushroom
        IngredientCategory.NUT -> R.string.cat_nut
        IngredientCategory.OTHER -> R.string.cat_other
    }
)
