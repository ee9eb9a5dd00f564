package com.quadelin.kochbuch.ui.seasonal

/**
 * Private, so visible only within this file.
 */
private enum class ViewFilter { AVAILABLE, ALL, PANTRY }
