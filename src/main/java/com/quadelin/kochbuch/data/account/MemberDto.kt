/*
 * Kotlinx-serializable record pairing a UserDto with a role string and an addedAt Long.
 */
package com.quadelin.kochbuch.data.account

import kotlinx.serialization.Serializable

@Serializable
data class MemberDto(
    val user: UserDto,
    val role: String,
    val addedAt: Long
)
