package com.quadelin.kochbuch.data.model

import kotlinx.serialization.Serializable

/**
 * A single entry from the seasonal-produce dataset.
 *
 * Months are integers 1..12.
 *
 * - [seasonMonths]: months when the item is in season.
 * - [storageMonths]: months when the item is available from storage.
 * - [inPantry]: whether the item is flagged as a pantry item.
 */
@Serializable
data class SeasonalIngredient(
    val id: String,
    val name: String,
    val category: IngredientCategory = IngredientCategory.VEGETABLE,
    val aliases: List<String> = emptyList(),
    val seasonMonths: Set<Int> = emptySet(),
    val storageMonths: Set<Int> = emptySet(),
    val inPantry: Boolean = false
) {
    /** The [name] followed by all [aliases]. */
    val allNames: List<String> get() = listOf(name) + aliases

    fun availabilityIn(month: Int): Availability = when {
        // Season is checked before storage, so a month listed in both sets reports IN_SEASON.
        month in seasonMonths -> Availability.IN_SEASON
        month in storageMonths -> Availability.STORAGE
        else -> Availability.OUT_OF_SEASON
    }

    /** The season starts in the month after [month] ([month] itself is out of season). */
    fun startsAfter(month: Int): Boolean {
        // A month already in season cannot be the one before the season starts.
        if (month in seasonMonths) return false
        // Wraps December to January: 12 gives 1, 5 gives 6, so a season running across the new
        // year is still detected.
        val next = (month % 12) + 1
        return next in seasonMonths
    }

    /** The season ends after [month] but is not year-round. */
    fun endsAfter(month: Int): Boolean {
        if (month !in seasonMonths) return false
        val next = (month % 12) + 1
        return next !in seasonMonths && seasonMonths.size < 12
    }
}
