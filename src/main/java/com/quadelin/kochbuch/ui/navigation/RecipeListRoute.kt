/*
 * Serializable holder whose only field, cookbookId, may be omitted and then is null.
 */
package com.quadelin.kochbuch.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class RecipeListRoute(val cookbookId: String? = null)
