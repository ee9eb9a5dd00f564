/*
 * Serializable cookbook summary holding its owner, member and recipe counts, and a member list.
 */
package com.quadelin.kochbuch.data.account

import kotlinx.serialization.Serializable

@Serializable
data class CookbookDto(
    val id: String,
    val name: String,
    val role: String,
    val owner: UserDto,
    val memberCount: Int,
    val recipeCount: Int,
    val updatedAt: Long,
    val members: List<MemberDto> = emptyList(),
)
