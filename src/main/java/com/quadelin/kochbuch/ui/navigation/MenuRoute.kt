/*
 * Serializable route carrying one required menuId string, which has no default value.
 */
package com.quadelin.kochbuch.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class MenuRoute(
    val menuId: String,
)
