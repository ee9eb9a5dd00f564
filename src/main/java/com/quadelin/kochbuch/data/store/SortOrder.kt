/*
 * Lists the three recipe sort orders that Settings stores, defaulting to NAME.
 */
package com.quadelin.kochbuch.data.store

enum class SortOrder { NAME, RECENT, TIME }
