/*
 * Serializable friend group record: an owner, member users and member ids; optional fields fall
 * back to empty or zero defaults when absent.
 */
package com.quadelin.kochbuch.data.account

import kotlinx.serialization.Serializable

@Serializable
data class FriendGroupDto(
    val id: String,
    val name: String,
    val description: String = "",
    val createdAt: Long = 0L,
    val owner: UserDto,
    val members: List<UserDto> = emptyList(),
    val memberIds: List<String> = emptyList()
)
