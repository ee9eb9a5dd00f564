/*
 * Serializable singleton with no fields; as a data object its toString prints its name.
 */
package com.quadelin.kochbuch.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object SeasonalRoute
