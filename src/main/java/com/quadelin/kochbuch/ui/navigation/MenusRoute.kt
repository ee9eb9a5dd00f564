/*
 * Serializable data object route that has no properties to encode.
 */
package com.quadelin.kochbuch.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object MenusRoute
