/*
 * Holds a recipe as plain text fields for an edit form and converts it in both directions. `from`
 * fills the fields from a Recipe. `applyTo` trims the edited text and writes it into a copy of a
 * given Recipe, so any recipe fields it does not set keep the base's values.
 */
package com.quadelin.kochbuch.ui.recipe

import com.quadelin.kochbuch.data.model.Recipe

/** Edit-Formular als flache Strings (mehrzeilig fuer Listen). */
data class RecipeForm(
    val name: String = "",
    val description: String = "",
    val imageUrl: String = "",
    val category: String = "",
    val keywords: String = "",       // komma-separiert
    val servings: String = "",
    val prepTime: String = "",
    val cookTime: String = "",
    val totalTime: String = "",
    val ingredients: String = "",    // eine Zutat pro Zeile
    val instructions: String = "",   // ein Schritt pro Zeile
    val tools: String = "",          // ein Geraet pro Zeile
    val sourceUrl: String = "",
) {
    companion object {
        /**
         * Null values become empty strings and numbers become decimal text. Keywords are joined
         * with ", ", so splitting on commas restores them, e.g. ["Suppe","vegan"] → "Suppe, vegan"
         * → ["Suppe","vegan"].
         */
        fun from(r: Recipe) = RecipeForm(
            name = r.name,
            description = r.description,
            imageUrl = r.imageUrl ?: "",
            category = r.category,
            keywords = r.keywords.joinToString(", "),
            servings = r.servings?.toString() ?: "",
            prepTime = r.prepTimeMinutes?.toString() ?: "",
            cookTime = r.cookTimeMinutes?.toString() ?: "",
            totalTime = r.totalTimeMinutes?.toString() ?: "",
            ingredients = r.ingredients.joinToString("\n"),
            instructions = r.instructions.joinToString("\n"),
            tools = r.tools.joinToString("\n"),
            sourceUrl = r.sourceUrl,
        )
    }

    /**
     * Blank text for imageUrl turns into null, and unparsable numbers do too, e.g. "45 min" →
     * null. Empty lines and empty keywords are dropped. Duplicate keywords keep only their first
     * occurrence.
     */
    fun applyTo(base: Recipe): Recipe = base.copy(
        name = name.trim(),
        description = description.trim(),
        imageUrl = imageUrl.trim().takeIf { it.isNotBlank() },
        category = category.trim(),
        keywords = keywords.split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct(),
        servings = servings.trim().toIntOrNull(),
        prepTimeMinutes = prepTime.trim().toIntOrNull(),
        cookTimeMinutes = cookTime.trim().toIntOrNull(),
        totalTimeMinutes = totalTime.trim().toIntOrNull(),
        ingredients = ingredients.lines().map { it.trim() }.filter { it.isNotEmpty() },
        instructions = instructions.lines().map { it.trim() }.filter { it.isNotEmpty() },
        tools = tools.lines().map { it.trim() }.filter { it.isNotEmpty() },
        sourceUrl = sourceUrl.trim(),
    )
}
