package com.quadelin.kochbuch.data.store

/** Presentation of the recipe lists. */
enum class ListMode { LIST, GRID, COMPACT }
