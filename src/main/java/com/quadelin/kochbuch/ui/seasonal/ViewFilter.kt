package com.quadelin.kochbuch.ui.seasonal

/**
 * Internal, so visible to the seasonal screen and its chip pieces in this module.
 */
internal enum class ViewFilter { AVAILABLE, ALL, PANTRY }
