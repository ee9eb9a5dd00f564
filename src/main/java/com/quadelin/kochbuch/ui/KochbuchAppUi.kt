/*
 * Builds the app's composition root. It gets the app container, starts its seeding, and connects
 * one navigation controller to both the adaptive navigation suite and the NavHost route table.
 * Each screen gets only lambdas that call navigate or popBackStack, so every routing decision
 * lives here. The current back stack entry is read as state, so each push or pop recomposes this
 * function and recomputes whether a top-level destination is showing, which tab is selected and
 * whether the suite is visible. Friend requests from the container feed the tab badge, and a
 * shared URL, when present, adds an import dialog that opens the imported recipe.
 */
package com.quadelin.kochbuch.ui

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffoldDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute

import com.quadelin.kochbuch.ui.cookbooks.AddCookbookScreen
import com.quadelin.kochbuch.ui.cookbooks.CookbooksScreen
import com.quadelin.kochbuch.ui.friends.FriendRequestPopup
import com.quadelin.kochbuch.ui.friends.FriendsScreen
import com.quadelin.kochbuch.ui.importer.ImportRecipeDialog
import com.quadelin.kochbuch.ui.ingredients.IngredientSearchScreen
import com.quadelin.kochbuch.ui.menus.MenuScreen
import com.quadelin.kochbuch.ui.menus.MenusScreen
import com.quadelin.kochbuch.ui.navigation.AddCookbookRoute
import com.quadelin.kochbuch.ui.navigation.CookbooksRoute
import com.quadelin.kochbuch.ui.navigation.FriendsRoute
import com.quadelin.kochbuch.ui.navigation.IngredientSearchRoute
import com.quadelin.kochbuch.ui.navigation.MenuRoute
import com.quadelin.kochbuch.ui.navigation.MenusRoute
import com.quadelin.kochbuch.ui.navigation.ProfileRoute
import com.quadelin.kochbuch.ui.navigation.RecipeDetailRoute
import com.quadelin.kochbuch.ui.navigation.RecipeEditRoute
import com.quadelin.kochbuch.ui.navigation.RecipeListRoute
import com.quadelin.kochbuch.ui.navigation.SeasonalRoute
import com.quadelin.kochbuch.ui.navigation.ShoppingListRoute
import com.quadelin.kochbuch.ui.navigation.ShoppingListsRoute
import com.quadelin.kochbuch.ui.profile.ProfileScreen
import com.quadelin.kochbuch.ui.recipe.RecipeDetailScreen
import com.quadelin.kochbuch.ui.recipe.RecipeEditScreen
import com.quadelin.kochbuch.ui.recipes.RecipeListScreen
import com.quadelin.kochbuch.ui.seasonal.SeasonalScreen
import com.quadelin.kochbuch.ui.shopping.ShoppingListScreen
import com.quadelin.kochbuch.ui.shopping.ShoppingListsScreen

/**
 * App shell: an adaptive navigation suite (chosen by Material3 adaptive from the
 * window size class, hidden outside top-level destinations) with the
 * Navigation-Compose [NavHost] route tree. When `sharedUrl` is present, the
 * [ImportRecipeDialog] pops on top of whatever screen is showing.
 * [onSharedUrlConsumed] is invoked when the dialog is dismissed or a recipe
 * has been imported from it.
 */
@Composable
fun KochbuchAppUi(
    sharedUrl: String? = null,
    onSharedUrlConsumed: () -> Unit = {},
) {
    // The container supplies both the seeding call and the friends request flow read below, so it
    // has to be obtained before either of them.
    val container = appContainer()
    // Seeds the container once on first composition.
    LaunchedEffect(Unit) { container.seedIfNeeded() }
    // The remembered controller survives recomposition, and every navigation lambda below captures
    // this same instance.
    val nav = rememberNavController()
    // Reading value subscribes this composable to the back stack. It is null before the NavHost
    // has set its graph on first composition.
    val backStackEntry = nav.currentBackStackEntryAsState().value
    // The null case falls through the safe calls below, so no tab is selected and the suite stays
    // hidden.
    val currentDestination = backStackEntry?.destination
    // The hierarchy holds the destination and its parent graphs. The safe calls give null when
    // nothing is on the stack, and the comparison with true turns that null into false.
    val isTopLevel = TopLevel.entries.any { top ->
        currentDestination?.hierarchy?.any { it.hasRoute(top.routeClass) } == true
    }

    // Pending incoming friend requests light up a badge on the friends tab.
    val requests = container.friends.requests.collectAsStateWithLifecycle().value
    // Only incoming requests count. For example, three requests with two marked incoming give a
    // badge of 2, and zero incoming shows no badge at all.
    val pendingIncoming = requests.count { it.incoming }

    // This is read on every composition, so a resize or rotation can switch the suite between its
    // layout types.
    val currentAdaptive = currentWindowAdaptiveInfo()
    // On any destination that matches no TopLevel route class, the type is None, so the bar or
    // rail disappears and the content uses the whole window.
    val layoutType =
        if (isTopLevel) NavigationSuiteScaffoldDefaults.calculateFromAdaptiveInfo(currentAdaptive)
        else NavigationSuiteType.None

    NavigationSuiteScaffold(
        navigationSuiteItems = {
            TopLevel.entries.forEach { top ->
                val selected = currentDestination?.hierarchy?.any {
                    // The match is on the route class alone, so route arguments never affect which
                    // tab is selected.
                    it.hasRoute(top.routeClass)
                } == true
                item(
                    selected = selected,
                    onClick = {
                        nav.navigate(top.route) {
                            // Switching tabs pops back to the graph's start destination and saves
                            // the popped entries, so each tab keeps its own nested stack.
                            popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                            // Tapping the current tab again while it is on top does not push a
                            // duplicate entry.
                            launchSingleTop = true
                            // Together with saveState above, reselecting a tab brings back the
                            // screens that were open under it.
                            restoreState = true
                        }
                    },
                    icon = {
                        if (top == TopLevel.FRIENDS && pendingIncoming > 0) {
                            // The badge shows the raw count of incoming requests.
                            BadgedBox(badge = { Badge { Text(pendingIncoming.toString()) } }) {
                                // No content description is given, because the item label next to
                                // the icon carries its name.
                                Icon(top.icon, contentDescription = null)
                            }
                        } else {
                            Icon(top.icon, contentDescription = null)
                        }
                    },
                    label = { Text(stringResource(top.label)) },
                )
            }
        },
        layoutType = layoutType,
    ) {
        // CookbooksRoute is also the destination that findStartDestination resolves to for the tab
        // popUpTo above.
        NavHost(navController = nav, startDestination = CookbooksRoute) {
            composable<CookbooksRoute> {
                CookbooksScreen(
                    openRecipe = { cb, r ->
                        nav.navigate(RecipeDetailRoute(cookbookId = cb, recipeId = r))
                    },
                    openCookbook = { cb -> nav.navigate(RecipeListRoute(cookbookId = cb)) },
                    openAllRecipes = { nav.navigate(RecipeListRoute(cookbookId = null)) },
                    addCookbook = { nav.navigate(AddCookbookRoute) },
                    onOpenProfile = { nav.navigate(ProfileRoute) },
                )
            }
            // The creation form leaves the stack before the new list opens, so back from that list
            // skips the form.
            composable<AddCookbookRoute> {
                AddCookbookScreen(
                    onBack = { nav.popBackStack() },
                    onCreated = { cookbookId ->
                        nav.popBackStack()
                        nav.navigate(RecipeListRoute(cookbookId = cookbookId))
                    },
                    onOpenProfile = { nav.navigate(ProfileRoute) },
                )
            }
            // A null cookbookId is what openAllRecipes passes in from the cookbooks screen.
            composable<RecipeListRoute> { entry ->
                val route = entry.toRoute<RecipeListRoute>()
                RecipeListScreen(
                    cookbookId = route.cookbookId,
                    onBack = { nav.popBackStack() },
                    openRecipe = { cb, r ->
                        nav.navigate(RecipeDetailRoute(cookbookId = cb, recipeId = r))
                    },
                    newRecipe = { cb ->
                        nav.navigate(RecipeEditRoute(cookbookId = cb, recipeId = null))
                    },
                    editRecipe = { cb, r ->
                        nav.navigate(RecipeEditRoute(cookbookId = cb, recipeId = r))
                    },
                    openShoppingList = { listId -> nav.navigate(ShoppingListRoute(listId)) },
                    openMenu = { menuId -> nav.navigate(MenuRoute(menuId)) },
                )
            }
            composable<RecipeDetailRoute> { entry ->
                val route = entry.toRoute<RecipeDetailRoute>()
                // onEdit reuses this route's own ids, so the editor opens the recipe being viewed.
                RecipeDetailScreen(
                    cookbookId = route.cookbookId,
                    recipeId = route.recipeId,
                    onBack = { nav.popBackStack() },
                    onEdit = {
                        nav.navigate(
                            RecipeEditRoute(
                                cookbookId = route.cookbookId,
                                recipeId = route.recipeId,
                            ),
                        )
                    },
                    openRecipe = { cb, r ->
                        nav.navigate(RecipeDetailRoute(cookbookId = cb, recipeId = r))
                    },
                    openShoppingList = { listId -> nav.navigate(ShoppingListRoute(listId)) },
                    openMenu = { menuId -> nav.navigate(MenuRoute(menuId)) },
                )
            }
            // A null recipeId creates a recipe, and a non-null one edits an existing recipe.
            composable<RecipeEditRoute> { entry ->
                val route = entry.toRoute<RecipeEditRoute>()
                RecipeEditScreen(
                    cookbookId = route.cookbookId,
                    recipeId = route.recipeId,
                    onBack = { nav.popBackStack() },
                    onSaved = { savedId ->
                        nav.popBackStack()
                        // New recipe: open its detail; editing an existing one
                        // just returns to the previous screen.
                        if (route.recipeId == null) {
                            // For example, a new recipe saved in cookbook 5 with id 42 leaves the
                            // stack as RecipeList(5) followed by RecipeDetail(5, 42), with the
                            // editor removed.
                            nav.navigate(
                                RecipeDetailRoute(cookbookId = route.cookbookId, recipeId = savedId),
                            )
                        }
                    },
                )
            }
            // The preset and month arrive only through this route, which SeasonalScreen fills in
            // when it navigates here.
            composable<IngredientSearchRoute> { entry ->
                val route = entry.toRoute<IngredientSearchRoute>()
                IngredientSearchScreen(
                    preset = route.preset,
                    presetMonth = route.month,
                    onOpenRecipe = { cb, r ->
                        nav.navigate(RecipeDetailRoute(cookbookId = cb, recipeId = r))
                    },
                    onOpenSeasonal = { nav.navigate(SeasonalRoute) },
                    onOpenProfile = { nav.navigate(ProfileRoute) },
                )
            }
            composable<ShoppingListsRoute> {
                // Opening a list pushes a new entry each time, with no single-top check.
                ShoppingListsScreen(
                    openList = { id -> nav.navigate(ShoppingListRoute(id)) },
                    onOpenProfile = { nav.navigate(ProfileRoute) },
                )
            }
            composable<MenusRoute> {
                // Opening a menu pushes a MenuRoute carrying the chosen id.
                MenusScreen(
                    onOpenMenu = { id -> nav.navigate(MenuRoute(id)) },
                    onOpenProfile = { nav.navigate(ProfileRoute) },
                )
            }
            // menuId is decoded from the typed route arguments.
            composable<MenuRoute> { entry ->
                val route = entry.toRoute<MenuRoute>()
                MenuScreen(
                    menuId = route.menuId,
                    onBack = { nav.popBackStack() },
                    openRecipe = { cb, r ->
                        nav.navigate(RecipeDetailRoute(cookbookId = cb, recipeId = r))
                    },
                    openShoppingList = { listId -> nav.navigate(ShoppingListRoute(listId)) },
                )
            }
            // Several screens push this route. Each push adds an entry, and back returns to
            // whichever screen opened it.
            composable<ProfileRoute> {
                ProfileScreen(onBack = { nav.popBackStack() })
            }
            composable<FriendsRoute> {
                // Unlike the tab switches above, opening the profile from here is a plain push.
                FriendsScreen(onOpenProfile = { nav.navigate(ProfileRoute) })
            }
            // Opening a copy pops the current entry and pushes a fresh one for the returned id, so
            // the stack keeps a single entry for the list.
            composable<ShoppingListRoute> { entry ->
                val route = entry.toRoute<ShoppingListRoute>()
                // listId comes from the route, so a reopened copy shows the id that was passed to
                // onOpenList.
                ShoppingListScreen(
                    listId = route.listId,
                    onBack = { nav.popBackStack() },
                    onOpenList = { listId ->
                        nav.popBackStack()
                        nav.navigate(ShoppingListRoute(listId))
                    },
                    onOpenRecipe = { cb, r ->
                        nav.navigate(RecipeDetailRoute(cookbookId = cb, recipeId = r))
                    },
                )
            }
            // Back pops the seasonal screen and returns to whatever opened it.
            composable<SeasonalRoute> {
                // Inclusive popUpTo removes any earlier search entry and everything above it,
                // including this screen, before pushing the new search. For example, Search then
                // Seasonal then Search leaves a single Search entry. With no search entry on the
                // stack, nothing is popped.
                SeasonalScreen(
                    onBack = { nav.popBackStack() },
                    onFindRecipes = { preset, month ->
                        nav.navigate(IngredientSearchRoute(preset = preset, month = month)) {
                            // The round-trip subroute must not pile up.
                            popUpTo<IngredientSearchRoute> { inclusive = true }
                        }
                    },
                )
            }
        }
    }

    // The popup is composed outside the NavHost, so it is present on every destination.
    FriendRequestPopup()

    // The dialog stays composed for as long as the caller keeps sharedUrl non-null, so the caller
    // has to clear it in onSharedUrlConsumed.
    if (sharedUrl != null) {
        // onImported consumes the URL before navigating, so the dialog is gone by the time the
        // detail screen opens.
        ImportRecipeDialog(
            initialUrl = sharedUrl,
            null,
            onDismiss = onSharedUrlConsumed,
            onImported = { cb, r ->
                onSharedUrlConsumed()
                nav.navigate(RecipeDetailRoute(cookbookId = cb, recipeId = r))
            },
        )
    }
}
