/*
 * Holds a recipe's brief listing fields, which kotlinx.serialization encodes and decodes.
 */
package com.quadelin.kochbuch.data.model

import kotlinx.serialization.Serializable

/**
 * Only id and name must appear in decoded input, because every other field falls back to its
 * default.
 */
@Serializable
data class RecipeSummary(
    val id: String,
    val name: String,
    val imageUrl: String? = null,
    val category: String = "",
    val keywords: List<String> = emptyList(),
    val totalTimeMinutes: Int? = null,
    val dateModified: Long? = null
)
