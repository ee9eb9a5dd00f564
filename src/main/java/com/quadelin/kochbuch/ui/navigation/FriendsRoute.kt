/*
 * Serializable singleton route with no parameters, so every use shares one instance.
 */
package com.quadelin.kochbuch.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object FriendsRoute
