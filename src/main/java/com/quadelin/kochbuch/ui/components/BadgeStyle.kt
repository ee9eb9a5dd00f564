/*
 * Lists the three badge appearances that a component can choose from.
 */
package com.quadelin.kochbuch.ui.components

enum class BadgeStyle { NEUTRAL, ONLINE, NEXTCLOUD }
