/*
 * Holds one shopping list in a kotlinx-serializable form: id, name, role, owner, counts, update
 * time, and item and recipe lists.
 */
package com.quadelin.kochbuch.data.account

import com.quadelin.kochbuch.data.shopping.ShoppingRecipe
import kotlinx.serialization.Serializable

/**
 * Items and recipes default to empty, so input without those keys still decodes; the counts are
 * stored as given and not derived from items.
 */
@Serializable
data class ShoppingListDto(
    val id: String,
    val name: String,
    val role: String,
    val owner: UserDto,
    val memberCount: Int,
    val itemCount: Int,
    val openCount: Int,
    val updatedAt: Long,
    val items: List<ItemDto> = emptyList(),
    val recipes: List<ShoppingRecipe> = emptyList(),
)
