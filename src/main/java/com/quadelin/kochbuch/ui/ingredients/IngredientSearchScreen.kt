/*
 * Renders the ingredient search screen from a single view model state and sends every user action
 * back to that view model. The view model is created from the application container and keyed by
 * the preset and month, then its state flow is collected with lifecycle awareness. One LazyColumn
 * stacks the search field, catalog suggestions, a free-text row, quick-add chips, the selected
 * chips with match mode and cookbook filter, a loading indicator and one of three result areas.
 * Each result row is drawn by MatchCard, which shows the recipe image, name, optional cookbook
 * name, how many included terms matched and, when short, what is missing.
 */
package com.quadelin.kochbuch.ui.ingredients

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.Kitchen
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.search.IngredientMatcher
import com.quadelin.kochbuch.ui.components.AccountButton
import com.quadelin.kochbuch.ui.components.RecipeImage

/**
 * Ingredient search: type ingredients (with suggestions), pick them as
 * include/exclude chips, optionally quick-add "in season" or "in the pantry",
 * and browse the matching recipes.
 *
 * [preset] and [presetMonth] are handed to the view model and key it.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun IngredientSearchScreen(
    preset: String?,
    presetMonth: Int?,
    onOpenRecipe: (cookbookId: String, recipeId: String) -> Unit,
    onOpenSeasonal: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    // The context is read during composition so the application container can be reached below.
    val context = LocalContext.current
    // The cast needs the application class to be KochbuchApplication; any other Application type
    // throws ClassCastException here.
    val container = (context.applicationContext as KochbuchApplication).container
    // The factory runs only when no view model exists yet for this key. Putting preset and
    // presetMonth in the key makes each combination get its own instance, for example
    // "ingredients-null-5" versus "ingredients-null-6". With a fixed key, a changed preset would
    // silently reuse the old view model built with the old arguments.
    val vm: IngredientSearchViewModel = viewModel(
        key = "ingredients-$preset-$presetMonth",
        factory = viewModelFactory {
            // The initializer runs once per key, so repo and seasonal are taken from the container
            // only at creation time.
            initializer {
                IngredientSearchViewModel(
                    preset = preset,
                    presetMonth = presetMonth,
                    repo = container.cookbooks,
                    seasonal = container.seasonal,
                )
            }
        },
    )
    // State collection pauses while the lifecycle is below STARTED, and the delegated read makes
    // every access below recompose when the view model emits a new state.
    val state by vm.state.collectAsStateWithLifecycle()

    // The Scaffold padding is applied to the list so that content starts below the top app bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.nav_ingredients)) },
                actions = {
                    if (state.selected.isNotEmpty()) {
                        // Clear is offered only while at least one term is selected, because
                        // otherwise there is nothing to reset.
                        TextButton(onClick = vm::clear) {
                            Text(stringResource(R.string.clear))
                        }
                    }
                    IconButton(onClick = onOpenSeasonal) {
                        // The calendar action only calls the navigation callback and does not
                        // touch the view model.
                        Icon(
                            Icons.Outlined.CalendarMonth,
                            contentDescription = stringResource(R.string.nav_seasonal),
                        )
                    }
                    IconButton(onClick = vm::reload) {
                        // Reload is delegated entirely to the view model, and its progress shows
                        // up through state.load further down.
                        Icon(Icons.Outlined.Refresh, contentDescription = stringResource(R.string.refresh))
                    }
                    AccountButton(onOpenProfile)
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            contentPadding = PaddingValues(bottom = 32.dp),
        ) {
            // The field's text is owned by the view model: each keystroke goes through setQuery
            // and comes back as state.query. On Done, a null result from addCatalog for the top
            // suggestion is treated as "not added" and falls back to adding the raw query as free
            // text.
            item {
                OutlinedTextField(
                    value = state.query,
                    onValueChange = vm::setQuery,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    placeholder = { Text(stringResource(R.string.search_ingredients)) },
                    leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                    trailingIcon = {
                        if (state.query.isNotBlank()) {
                            // The add button only appears for non-blank input and passes the query
                            // exactly as typed, without trimming it.
                            IconButton(onClick = { vm.addFreeText(state.query) }) {
                                // This icon has a content description because it is the only cue
                                // for an action button, unlike the decorative search icon.
                                Icon(Icons.Outlined.Add, contentDescription = stringResource(R.string.add))
                            }
                        }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        // Take the top suggestion if there is one, otherwise the typed text
                        val top = state.suggestions.firstOrNull()
                        if (top == null || vm.addCatalog(top) == null) vm.addFreeText(state.query)
                    }),
                    singleLine = true,
                    shape = RoundedCornerShape(28.dp),
                )
            }

            // Keys must be unique across the whole LazyColumn. The "s-" prefix keeps suggestion
            // keys apart from the "bookId/recipeId" keys of the result rows further down.
            items(state.suggestions, key = { "s-${it.id}" }) { ingredient ->
                ListItem(
                    modifier = Modifier.clickable { vm.addCatalog(ingredient) },
                    headlineContent = { Text(ingredient.name) },
                )
            }

            // The label shows the trimmed query, but the click passes state.query untrimmed, so
            // any trimming of the stored term is left to addFreeText.
            if (state.query.isNotBlank()) {
                item {
                    ListItem(
                        modifier = Modifier.clickable { vm.addFreeText(state.query) },
                        headlineContent = { Text(stringResource(R.string.add_free_text, state.query.trim())) },
                        leadingContent = { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null) },
                    )
                }
            }

            // Quick-add chip row: in season / pantry
            item {
                // A horizontal LazyRow nests inside the vertical LazyColumn item without scroll
                // conflict, because the two lists scroll on different axes.
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The season chip is disabled when seasonCount is 0, so addInSeason cannot be
                    // triggered with nothing to add. The count also appears in its label.
                    item {
                        AssistChip(
                            onClick = vm::addInSeason,
                            label = { Text(stringResource(R.string.add_in_season, state.seasonCount)) },
                            enabled = state.seasonCount > 0,
                            leadingIcon = { Icon(Icons.Outlined.Eco, contentDescription = null) },
                        )
                    }
                    // This chip follows the same rule using pantryCount. A count of 0 disables it,
                    // and its click goes to addPantry.
                    item {
                        AssistChip(
                            onClick = vm::addPantry,
                            label = { Text(stringResource(R.string.add_pantry, state.pantryCount)) },
                            enabled = state.pantryCount > 0,
                            leadingIcon = { Icon(Icons.Outlined.Kitchen, contentDescription = null) },
                        )
                    }
                }
            }

            // Selected terms
            if (state.selected.isNotEmpty()) {
                // The FlowRow wraps chips onto new lines, so any number of selected terms stays
                // visible without horizontal scrolling.
                item {
                    FlowRow(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Chips are addressed by their position in state.selected. Tapping a chip
                        // body calls toggleExclude(index), and its close icon calls remove(index).
                        // Because removal shifts later positions, indices captured here are valid
                        // only for the state they were composed from. The chip's selected look
                        // mirrors term.exclude, and excluded terms also get a block icon.
                        state.selected.forEachIndexed { index, selected ->
                            InputChip(
                                selected = selected.term.exclude,
                                onClick = { vm.toggleExclude(index) },
                                label = {
                                    if (selected.term.exclude) {
                                        // Excluded terms are shown through the "without" format
                                        // string, with the label as its argument.
                                        Text(stringResource(R.string.without, selected.term.label))
                                    } else {
                                        Text(selected.term.label)
                                    }
                                },
                                leadingIcon = if (selected.term.exclude) {
                                    { Icon(Icons.Outlined.Block, contentDescription = null, modifier = Modifier.size(18.dp)) }
                                } else null,
                                trailingIcon = {
                                    Icon(
                                        Icons.Outlined.Close,
                                        contentDescription = stringResource(R.string.remove),
                                        modifier = Modifier
                                            .size(InputChipDefaults.IconSize)
                                            .clip(RoundedCornerShape(50))
                                            .clickable { vm.remove(index) },
                                    )
                                },
                            )
                        }
                    }
                    // A hint is shown under the chips, in the same item, so it appears and
                    // disappears together with them.
                    Text(
                        stringResource(R.string.chip_hint),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Match mode toggle
                item {
                    // Match mode is shown only when terms are selected. The row lets exactly one
                    // of the two modes appear selected at a time, based on state.mode.
                    SingleChoiceSegmentedButtonRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        // Each mode is paired with its label resource, and the list order sets the
                        // button order, with ALL first.
                        val options = listOf(
                            IngredientMatcher.Mode.ALL to R.string.match_all,
                            IngredientMatcher.Mode.ANY to R.string.match_any,
                        )
                        // SegmentedButtonDefaults.itemShape(index, count) rounds only the outer
                        // ends. With two options, index 0 gets the left rounding and index 1 the
                        // right.
                        options.forEachIndexed { index, (mode, labelRes) ->
                            SegmentedButton(
                                selected = state.mode == mode,
                                onClick = { vm.setMode(mode) },
                                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                                label = { Text(stringResource(labelRes)) },
                            )
                        }
                    }
                }

                // Cookbook filter
                if (state.cookbooks.size > 1) {
                    // The cookbook filter appears only when there are at least two cookbooks,
                    // since scoping a single book would change nothing.
                    item {
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // A null scope means no restriction, so every chip shows as selected.
                            // For example, with scope = {"a"} and cookbooks a and b, only a is
                            // highlighted. Tapping a chip hands the id to toggleScope, which
                            // decides the new scope.
                            items(state.cookbooks, key = { it.id }) { cookbook ->
                                FilterChip(
                                    selected = state.scope?.contains(cookbook.id) ?: true,
                                    onClick = { vm.toggleScope(cookbook.id) },
                                    label = { Text(cookbook.name) },
                                )
                            }
                        }
                    }
                }
            }

            // The progress item is shown whenever loading is true, whether or not any terms are
            // selected.
            if (state.load.loading) {
                item {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // Determinate progress is used only when total > 0, which also avoids
                        // dividing by zero. For example, done = 3 and total = 12 gives 0.25 and
                        // the text shows 3 and 12.
                        if (state.load.total > 0) {
                            LinearProgressIndicator(
                                progress = { state.load.done.toFloat() / state.load.total },
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Text(
                                stringResource(R.string.loading_recipes, state.load.done, state.load.total),
                                modifier = Modifier.padding(top = 4.dp),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        } else {
                            // When the total is not yet known, an indeterminate bar is drawn
                            // instead.
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }

            // Only one of three areas is shown. The hint appears with no selection. "No matches"
            // appears only after a search finished with nothing found and loading has stopped.
            // Otherwise the results are shown, which while loading with no matches yet is just
            // nothing below the progress bar.
            if (state.selected.isEmpty()) {
                item {
                    Text(
                        stringResource(R.string.ingredient_search_empty_message),
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else if (state.results.searched && state.results.matches.isEmpty() && !state.load.loading) {
                item {
                    Text(
                        stringResource(R.string.no_matches),
                        modifier = Modifier.padding(16.dp),
                    )
                }
            } else {
                // The recipe count header is skipped for an empty list, since "0 recipes" would
                // duplicate the no-matches message.
                if (state.results.matches.isNotEmpty()) {
                    item {
                        Text(
                            pluralStringResource(
                                R.plurals.recipe_count,
                                state.results.matches.size,
                                state.results.matches.size,
                            ),
                            modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
                // Each pair is destructured into its cookbook and match. The key joins book id and
                // recipe id, so the same recipe id in two cookbooks still gets distinct rows. The
                // included count is the number of non-excluded selected terms, recomputed for each
                // row.
                items(state.results.matches, key = { (book, match) -> "${book.id}/${match.recipe.id}" }) { (book, match) ->
                    MatchCard(
                        book = book,
                        match = match,
                        included = state.selected.count { !it.term.exclude },
                        showCookbook = state.cookbooks.size > 1,
                        onClick = { onOpenRecipe(book.id, match.recipe.id) },
                    )
                }
            }
        }
    }
}

/**
 * Draws one result as a clickable card, using only its parameters and holding no state of its own.
 */
@Composable
private fun MatchCard(
    book: CookbookConfig,
    match: IngredientMatcher.Match,
    included: Int,
    showCookbook: Boolean,
    onClick: () -> Unit,
) {
    // The whole card is the click target, and onClick opens the recipe through the caller's
    // callback.
    ElevatedCard(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
    ) {
        // Centering vertically keeps the 72 dp image aligned with text blocks of one to four
        // lines.
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The thumbnail is preferred, with the full image URL as the fallback. Both may be
            // null, and RecipeImage receives whichever value results.
            RecipeImage(
                match.recipe.thumbnailUrl ?: match.recipe.imageUrl,
                book.id,
                Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(12.dp)),
            )
            // weight(1f) gives the text column all the width left after the image and padding,
            // which lets the ellipsis rules below take effect.
            Column(
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f),
            ) {
                // The recipe name is capped at two lines so that long titles do not push the match
                // details off the card.
                Text(
                    match.recipe.name,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The cookbook name is shown only when the caller reports more than one cookbook,
                // because with a single book it adds nothing.
                if (showCookbook) {
                    Text(
                        book.name,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                // The matched line is skipped when no term is included, for example when all
                // selected terms are excluded. Otherwise the format string receives the matched
                // count and the included count, for example 2 and 3, followed by ": " and the
                // matched labels when there are any.
                if (included > 0) {
                    val matchedText = stringResource(R.string.matched_of, match.matched.size, included) +
                        if (match.matched.isNotEmpty()) {
                            ": " + match.matched.joinToString { it.label }
                        } else {
                            ""
                        }
                    // The matched line is limited to two lines, and longer label lists end in an
                    // ellipsis.
                    Text(
                        matchedText,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Only list what is missing when it is a short list
                if (match.missing.isNotEmpty() && match.missing.size <= 5) {
                    // Missing labels are joined with commas and kept to one ellipsized line. A
                    // recipe missing six or more terms therefore shows no missing line at all.
                    Text(
                        stringResource(R.string.missing, match.missing.joinToString { it.label }),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
