package com.quadelin.kochbuch.data.model

import kotlinx.serialization.Serializable

/**
 * A full recipe. An empty [id] marks a recipe not saved yet; times are in minutes, dates in epoch
 * milliseconds.
 */
@Serializable
data class Recipe(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val category: String = "",
    val sourceUrl: String = "",
    val imageUrl: String? = null,
    val thumbnailUrl: String? = null,
    val keywords: List<String> = emptyList(),
    val ingredients: List<String> = emptyList(),
    val instructions: List<String> = emptyList(),
    val tools: List<String> = emptyList(),
    val servings: Int? = null,
    val prepTimeMinutes: Int? = null,
    val cookTimeMinutes: Int? = null,
    val totalTimeMinutes: Int? = null,
    val dateCreated: Long? = null,
    val dateModified: Long? = null,
) {
    /** The total time, or prep plus cook time when no total is given. */
    val effectiveTotalMinutes: Int?
        get() = totalTimeMinutes ?: listOfNotNull(prepTimeMinutes, cookTimeMinutes).takeIf { it.isNotEmpty() }?.sum()

    fun toSummary(): RecipeSummary = RecipeSummary(
        id = id,
        name = name,
        imageUrl = thumbnailUrl ?: imageUrl,
        category = category,
        keywords = keywords,
        totalTimeMinutes = effectiveTotalMinutes,
        dateModified = dateModified,
    )
}
