/*
 * Holds one item as a kotlinx.serialization record, with defaults so that absent fields still
 * decode.
 */
package com.quadelin.kochbuch.data.account

import kotlinx.serialization.Serializable

/**
 * The nullable id and amounts keep absent values distinct from zero or empty ones.
 */
@Serializable
data class ItemDto(
    val id: String? = null,
    val name: String = "",
    val amount: Double? = null,
    val amountMax: Double? = null,
    val unit: String = "",
    val checked: Boolean = false,
    val recipes: List<String> = emptyList(),
    val group: String = "",
    val updatedAt: Long = 0,
)
