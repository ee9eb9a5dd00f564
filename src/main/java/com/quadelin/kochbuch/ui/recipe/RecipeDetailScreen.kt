/*
 * Shows one recipe in detail. RecipeDetailScreen creates a RecipeDetailViewModel for the opened
 * ref and a RecipeActionsViewModel, collects the detail state, and shows the recipe content, a
 * spinner or an error with a retry button. The top-bar buttons hand work to the actions view model
 * or open the share dialog, and RecipeActionsHost sends action results back to the snackbar and
 * the navigation callbacks. RecipeContent turns the loaded recipe into a lazy list of header,
 * scalable ingredients and numbered steps. Servings and check-off state live in saveable UI state
 * keyed by recipe id. TimesRow, ListSectionTitle and SectionHeader are layout pieces it composes.
 */
package com.quadelin.kochbuch.ui.recipe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.data.search.IngredientScaler
import com.quadelin.kochbuch.data.text.Markdown
import com.quadelin.kochbuch.ui.appContainer
import com.quadelin.kochbuch.ui.actions.RecipeActionsHost
import com.quadelin.kochbuch.ui.actions.RecipeActionsViewModel
import com.quadelin.kochbuch.ui.actions.RecipeMenuButton
import com.quadelin.kochbuch.ui.components.CookbookBadge
import com.quadelin.kochbuch.ui.components.EmptyState
import com.quadelin.kochbuch.ui.components.RecipeImage
import com.quadelin.kochbuch.ui.components.errorMessage
import com.quadelin.kochbuch.ui.components.formatMinutes
import com.quadelin.kochbuch.ui.components.MarkdownText
import com.quadelin.kochbuch.ui.components.inlineMarkdown
import com.quadelin.kochbuch.ui.sharing.ShareDialog

/**
 * Detail for a recipe, identified by (cookbookId, recipeId). The menu and delete actions come
 * from the shared [RecipeMenuButton]. Also hosts the shared recipe's members/owner actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecipeDetailScreen(
    cookbookId: String,
    recipeId: String,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    openRecipe: (cookbookId: String, recipeId: String) -> Unit,
    openShoppingList: (listId: String) -> Unit,
    openMenu: (menuId: String) -> Unit = {},
) {
    // Rebuilt on every recomposition, but viewModel returns the existing instance for this owner,
    // so the factory reads openedRef only once, when the view model is first created.
    val openedRef = RecipeRef(cookbookId, recipeId)
    val container = appContainer()
    val vm: RecipeDetailViewModel = viewModel(
        factory = viewModelFactory {
            initializer { RecipeDetailViewModel(openedRef, container.cookbooks, container.seasonal) }
        },
    )
    // Kept separate from the detail view model and built from the whole container; it is scoped to
    // the same owner, so it outlives recompositions.
    val actions: RecipeActionsViewModel = viewModel(factory = viewModelFactory { initializer { RecipeActionsViewModel(container) } })
    // Every branch below reads this single state snapshot, so recipe, cookbook, permissions and
    // seasonal lines stay consistent within one frame.
    val state by vm.state.collectAsStateWithLifecycle()
    // Actions target the ref resolved by the load, falling back to the opened one.
    val ref = state.ref ?: openedRef
    val snackbar = remember { SnackbarHostState() }
    // Plain remember, not rememberSaveable, so an open share dialog is not restored after a
    // configuration change.
    var sharing by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.recipe?.name.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                actions = {
                    state.recipe?.let { recipe ->
                        if (state.canEdit) IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, null) }
                        // Uses the resolved ref, so adding to the shopping list targets the recipe
                        // the load actually found.
                        IconButton(onClick = { actions.requestAddToShopping(ref) }) {
                            Icon(Icons.Default.AddShoppingCart, null)
                        }
                        (state.cookbook as? CookbookConfig.Server)?.let { book ->
                            IconButton(onClick = { sharing = true }) {
                                // Shown for any server cookbook once a recipe is loaded; only the
                                // content description depends on ownership, with owners getting
                                // the share label and others the members label.
                                Icon(Icons.Outlined.PersonAdd, stringResource(if (book.isOwner) R.string.share_recipe else R.string.members))
                            }
                        }
                        RecipeMenuButton(
                            ref = ref,
                            name = recipe.name,
                            canEdit = state.canEdit,
                            actions = actions,
                            onEdit = onEdit,
                            canDelete = state.canDelete,
                        )
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val recipe = state.recipe
        // The order of checks matters: a loaded recipe wins even while loading or after an error,
        // so a reload keeps the old content on screen. The spinner shows only when there is no
        // recipe, and the error only when neither of the first two cases holds. If no case
        // matches, the body stays empty.
        when {
            recipe != null -> RecipeContent(recipe, cookbookId, state, Modifier.padding(padding))
            state.loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            // The retry button calls vm.load() again, and the when above then switches to the
            // spinner or the content as the state changes.
            state.error != null -> EmptyState(
                Icons.Outlined.ErrorOutline, message = errorMessage(state.error!!), modifier = Modifier.padding(padding),
                action = { TextButton(onClick = { vm.load() }) { Text("") } },
            )
        }
    }

    // The dialog is composed outside the Scaffold and needs all three: the sharing flag, a server
    // cookbook and a loaded recipe.
    val shareBook = state.cookbook as? CookbookConfig.Server
    if (sharing && shareBook != null && state.recipe != null) {
        // The ref passed here is the resolved one, so member calls go to the same recipe that the
        // top-bar actions target.
        RecipeShareDialog(ref, state.recipe!!.name, shareBook, onDismiss = { sharing = false },
            // Leaving the recipe closes the screen.
            onLeft = { sharing = false; onBack() })
    }

    // Go back when an action reports the shown recipe.
    RecipeActionsHost(
        actions,
        snackbar,
        openRecipe,
        openShoppingList,
        { changed -> if (changed == ref || changed == openedRef) onBack() },
        openMenu,
    )
}

/**
 * Members + invite sheet for one shared recipe, backed by the recipe-scoped sharing endpoints.
 */
@Composable
fun RecipeShareDialog(
    ref: RecipeRef,
    name: String,
    book: CookbookConfig.Server,
    onDismiss: () -> Unit,
    onLeft: () -> Unit,
) {
    val container = appContainer()
    val session by container.account.session.collectAsStateWithLifecycle()
    // Passed as selfId and reused as the uid removed when leaving, so ShareDialog and the leave
    // action agree on who the current user is.
    val myUid = session?.user?.id.orEmpty()
    // Only owners may manage members. The hint changes for shared-recipe books, and the
    // remove-self action is offered only when the cookbook id equals the shared cookbook id
    // checked below.
    ShareDialog(
        title = stringResource(R.string.share_title, name),
        hint = stringResource(if (book.isSharedRecipes) R.string.share_recipe_hint_member else R.string.share_recipe_hint),
        canManage = book.isOwner,
        selfId = myUid,
        load = { container.cookbooks.recipeMembers(ref) },
        share = { target, role -> container.cookbooks.shareRecipe(ref, target, role) },
        changeRole = { uid, role -> container.cookbooks.setRecipeRole(ref, uid, role) },
        unshare = { uid -> container.cookbooks.unshareRecipe(ref, uid) },
        invite = { target -> container.account.invite(target) },
        onDismiss = onDismiss,
        onRemoveSelf = if (ref.cookbookId == "srv:shared") {
            {
                // Remove yourself from the shared recipe, then leave.
                container.cookbooks.unshareRecipe(ref, myUid)
                // Runs only after unshareRecipe returns; if that call throws, onLeft is not
                // reached and the screen stays open.
                onLeft()
            }
        } else null,
    )
}

/**
 * Builds the scrolling body. The servings count drives a scale factor for every ingredient line,
 * and two boolean lists, indexed by line position, hold the check marks for ingredients and steps.
 */
@Composable
private fun RecipeContent(recipe: Recipe, cookbookId: String, state: RecipeDetailViewModel.State, modifier: Modifier) {
    // Only a positive servings value enables scaling. A null, zero or negative value hides the
    // stepper and keeps the factor at 1.0.
    val base = recipe.servings?.takeIf { it > 0 }
    // Keyed only on recipe.id, so an edit that changes base keeps the user's current count instead
    // of resetting it to the new base.
    var servings by rememberSaveable(recipe.id) { mutableStateOf(base ?: 1) }
    // Example: base 4, with the user tapping plus twice, gives servings 6 and factor 6 / 4 = 1.5.
    val factor = if (base != null) servings.toDouble() / base else 1.0
    // Check-off state lives in saved UI state only; it is never persisted. An edit that changes
    // the number of lines starts it afresh, also when the saved state is restored.
    val checkedIngredients = rememberSaveable(recipe.id, recipe.ingredients.size, saver = booleanListSaver(), key = "checked ${recipe.id} ${recipe.ingredients.size}") {
        MutableList(recipe.ingredients.size) { false }.toMutableStateList()
    }
    // Same scheme for instruction steps, keyed on the instruction count so indexes stay in bounds.
    val doneSteps = rememberSaveable(recipe.id, recipe.instructions.size, saver = booleanListSaver(), key = "done ${recipe.id} ${recipe.instructions.size}") {
        MutableList(recipe.instructions.size) { false }.toMutableStateList()
    }

    val uriHandler = LocalUriHandler.current
    // The extra bottom padding keeps the last row clear of the screen edge when scrolled to the
    // end.
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
        // Gets its own list item only when the URL is not blank. It is given the opened
        // cookbookId, not the one from the resolved ref.
        if (!recipe.imageUrl.isNullOrBlank()) item {
            RecipeImage(recipe.imageUrl, cookbookId, Modifier.fillMaxWidth().aspectRatio(16f / 10f))
        }
        item {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(recipe.name, style = MaterialTheme.typography.headlineSmall)
                // The cookbook name and badge row appears only once the state holds a cookbook.
                state.cookbook?.let { book ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(book.name, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                        CookbookBadge(book)
                    }
                }
                if (recipe.description.isNotBlank()) MarkdownText(recipe.description)
                // Category + keywords as non-interactive chips, wrapping across rows.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (recipe.category.isNotBlank()) {
                        AssistChip(onClick = {}, label = { Text(recipe.category) })
                    }
                    recipe.keywords.forEach { keyword ->
                        AssistChip(onClick = {}, label = { Text(keyword) })
                    }
                }
                TimesRow(recipe)
                // runCatching swallows any failure from openUri, so a link the platform cannot
                // open does nothing instead of crashing.
                if (recipe.sourceUrl.isNotBlank()) TextButton(
                    onClick = { runCatching { uriHandler.openUri(recipe.sourceUrl) } },
                    contentPadding = PaddingValues(0.dp),
                ) { Text("") }
            }
        }

        if (recipe.ingredients.isNotEmpty()) {
            item {
                SectionHeader(stringResource(R.string.ingredients)) {
                    if (base != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Decrement stops at 1, so servings never reaches zero and the factor
                            // stays positive; the increment below has no upper bound.
                            FilledTonalIconButton(onClick = { if (servings > 1) servings -= 1 }, modifier = Modifier.size(32.dp)) { Text("") }
                            Icon(Icons.Outlined.Group, null, Modifier.padding(start = 12.dp).size(18.dp))
                            Text(servings.toString(), modifier = Modifier.padding(start = 4.dp, end = 12.dp), fontWeight = FontWeight.Bold)
                            FilledTonalIconButton(onClick = { servings += 1 }, modifier = Modifier.size(32.dp)) { Text("") }
                        }
                    }
                }
            }
            // Heading lines become titles without a checkbox, yet they still own a slot in
            // checkedIngredients at their index.
            itemsIndexed(recipe.ingredients) { index, ingredient ->
                val heading = Markdown.heading(ingredient)
                if (heading != null) {
                    ListSectionTitle(heading, Modifier.padding(horizontal = 16.dp))
                } else {
                    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = checkedIngredients[index], onCheckedChange = { checkedIngredients[index] = it })
                        // seasonalLines holds positions in the ingredient list, checked with the
                        // same index as the checkbox.
                        Column {
                            // Every ingredient line goes through the scaler with the current
                            // factor, so it recomposes whenever servings changes.
                            Text(IngredientScaler.scale(ingredient, factor))
                            // Lines matching an ingredient that is in season this month.
                            if (index in state.seasonalLines) Text(
                                stringResource(R.string.in_season_now),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.tertiary,
                            )
                        }
                    }
                }
            }
        }

        if (recipe.tools.isNotEmpty()) {
            item { SectionHeader(stringResource(R.string.tools)) }
            item {
                // All tools share one text item, joined by a middle dot, instead of one row each.
                Text(recipe.tools.joinToString(" · "), modifier = Modifier.padding(horizontal = 16.dp),
                    style = MaterialTheme.typography.bodyMedium)
            }
        }

        if (recipe.instructions.isNotEmpty()) {
            item { SectionHeader(stringResource(R.string.instructions)) }
            // Step labels count only real steps: headings get no number and don't advance the count.
            val stepNumbers = recipe.instructions.runningFold(0) { num, text ->
                if (Markdown.isHeading(text)) num else num + 1
            }.drop(1)
            // Example of the numbering above: ["## Prep", "Chop", "## Cook", "Fry"] folds to [0,
            // 0, 1, 1, 2], and after drop(1) it becomes [0, 1, 1, 2]. "Chop" is labelled 1 and
            // "Fry" 2, and the heading entries are never shown.
            itemsIndexed(recipe.instructions) { index, instruction ->
                val number = stepNumbers[index]
                if (Markdown.isHeading(instruction)) {
                    // Unlike the ingredient path, which asks Markdown.heading, this strips leading
                    // '#' characters and then whitespace, turning "## Cook" into "Cook".
                    ListSectionTitle(instruction.trimStart('#').trim(), Modifier.padding(horizontal = 16.dp))
                } else {
                    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = doneSteps[index], onCheckedChange = { doneSteps[index] = it })
                        // Produces labels such as "1.  Chop", with the step text appended
                        // unchanged.
                        Text(buildString { append(number); append(".  "); append(instruction) })
                    }
                }
            }
        }
    }
}

/**
 * Collects label/minutes pairs for prep, cook and total time, dropping any that are null. Example:
 * prep 15, cook null, total 40 gives two columns.
 */
@Composable
private fun TimesRow(recipe: Recipe) {
    val items = listOfNotNull(
        recipe.prepTimeMinutes?.let { stringResource(R.string.prep_time) to it },
        recipe.cookTimeMinutes?.let { stringResource(R.string.cook_time) to it },
        recipe.effectiveTotalMinutes?.let { stringResource(R.string.total_time) to it },
    )
    // Returns early with no icon or empty row when the recipe has no times at all.
    if (items.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Schedule, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        items.forEach { (label, minutes) ->
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(formatMinutes(minutes), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * A subsection title inside a list (Ingredients, Instructions, ...), styled in the primary color
 * to stand out from normal rows. Uses inline markdown styling so "**x**" and "_y_" inside the
 * heading text still render.
 */
@Composable
fun ListSectionTitle(text: String, modifier: Modifier = Modifier) {
    // The top and bottom padding are added after the caller's modifier, so they combine with the
    // horizontal padding that callers pass in.
    Text(
        text = inlineMarkdown(text),
        modifier = modifier.padding(top = 12.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Draws a divider and then a title row. The optional trailing slot, used for the servings stepper,
 * sits at the row's end; with no trailing content, only the title is shown.
 */
@Composable
private fun SectionHeader(title: String, trailing: (@Composable () -> Unit)? = null) {
    Column(Modifier.padding(top = 16.dp)) {
        HorizontalDivider()
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the remaining width, which pushes the trailing
            // content to the right edge.
            Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            trailing?.invoke()
        }
    }
}

// A Saver for a list of Booleans, so check-off state survives configuration changes.
private fun booleanListSaver(): androidx.compose.runtime.saveable.Saver<SnapshotStateList<Boolean>, Any> =
    androidx.compose.runtime.saveable.listSaver(
        save = { it.toList() },
        restore = { it.toMutableStateList() },
    )
