/*
 * Serializable singleton route; equality holds only for its one instance.
 */
package com.quadelin.kochbuch.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ProfileRoute
