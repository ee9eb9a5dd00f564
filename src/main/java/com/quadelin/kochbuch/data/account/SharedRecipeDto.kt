/*
 * Plain kotlinx-serializable record of a recipe's id, name, role, cookbook name and owning
 * UserDto.
 */
package com.quadelin.kochbuch.data.account

import kotlinx.serialization.Serializable

@Serializable
data class SharedRecipeDto(
    val id: String,
    val name: String,
    val role: String,
    val cookbookName: String,
    val owner: UserDto,
)
