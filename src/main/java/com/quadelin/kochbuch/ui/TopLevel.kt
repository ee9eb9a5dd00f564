/*
 * Defines the navigation bar's top-level destinations, pairing each route value with its route
 * class, an outlined icon and a string resource for the label. Declaration order fixes each
 * entry's ordinal and its place in entries.
 */
package com.quadelin.kochbuch.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.material.icons.outlined.RestaurantMenu
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.ui.graphics.vector.ImageVector

import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.ui.navigation.CookbooksRoute
import com.quadelin.kochbuch.ui.navigation.FriendsRoute
import com.quadelin.kochbuch.ui.navigation.IngredientSearchRoute
import com.quadelin.kochbuch.ui.navigation.MenusRoute
import com.quadelin.kochbuch.ui.navigation.ShoppingListsRoute

import kotlin.reflect.KClass

/**
 * The top destinations shown in the navigation bar.
 */
internal enum class TopLevel(val route: Any, val routeClass: KClass<*>, val icon: ImageVector, @StringRes val label: Int) {
    /**
     * CookbooksRoute is used as a single value without a call, and its ::class gives routeClass.
     */
    COOKBOOKS(CookbooksRoute, CookbooksRoute::class, Icons.AutoMirrored.Outlined.MenuBook, R.string.nav_cookbooks),
    MENUS(MenusRoute, MenusRoute::class, Icons.Outlined.RestaurantMenu, R.string.nav_menus),
    /**
     * Unlike the other entries, this route is built by calling IngredientSearchRoute with its
     * default arguments, so route holds one fixed instance created once with the enum.
     */
    INGREDIENTS(IngredientSearchRoute(), IngredientSearchRoute::class, Icons.Outlined.ManageSearch, R.string.nav_ingredients),
    SHOPPING(ShoppingListsRoute, ShoppingListsRoute::class, Icons.Outlined.ShoppingCart, R.string.nav_shopping),
    /**
     * As the last declared entry, FRIENDS has the highest ordinal.
     */
    FRIENDS(FriendsRoute, FriendsRoute::class, Icons.Outlined.Group, R.string.nav_friends),
}
