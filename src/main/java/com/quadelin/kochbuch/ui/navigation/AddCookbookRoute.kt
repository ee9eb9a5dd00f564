/*
 * Serializable singleton route object that carries no arguments or state.
 */
package com.quadelin.kochbuch.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object AddCookbookRoute
