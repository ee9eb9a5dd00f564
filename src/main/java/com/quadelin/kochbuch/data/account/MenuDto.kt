/*
 * Holds one menu record for kotlinx serialization, including its owner and dish list.
 */
package com.quadelin.kochbuch.data.account

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; fields without one, such as persons and
 * updatedAt, are required.
 */
@Serializable
data class MenuDto(
    val id: String,
    val name: String,
    val description: String = "",
    val plannedDate: String? = null,
    val persons: Int,
    val role: String,
    val owner: UserDto,
    val memberCount: Int,
    val dishes: List<DishDto> = emptyList(),
    val createdAt: Long = 0L,
    val updatedAt: Long,
)
