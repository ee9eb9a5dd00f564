/*
 * Holds one serializable shopping-list entry and derives its shown text and merge key from its
 * amount, optional upper amount, unit and name.
 */
package com.quadelin.kochbuch.data.shopping

import com.quadelin.kochbuch.data.search.IngredientScaler
import kotlinx.serialization.Serializable

@Serializable
data class ShoppingItem(
    val id: String,
    val name: String,
    val amount: Double? = null,
    val amountMax: Double? = null,
    val unit: String = "",
    val checked: Boolean = false,
    val recipes: List<String> = emptyList(),
    val group: String = "",
) {
    /**
     * Without an amount only the unit is returned, and amountMax is then ignored.
     */
    val amountText: String
        get() = amount?.let { a ->
            IngredientScaler.format(a) +
                (amountMax?.let { "–${IngredientScaler.format(it)}" } ?: "") +
                if (unit.isNotEmpty()) " $unit" else ""
        } ?: unit

    /**
     * Blank parts are dropped, so a missing amount leaves no leading space.
     */
    val displayText: String
        get() = listOf(amountText, name).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * Only unit and name feed the key; amount, checked, recipes and group do not.
     */
    val mergeKey: String get() = IngredientParser.mergeKey(unit, name)
}
