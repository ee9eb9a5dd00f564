/*
 * Serializable friendship: a user, a since value and group ids, empty when absent.
 */
package com.quadelin.kochbuch.data.account

import kotlinx.serialization.Serializable

@Serializable
data class FriendDto(
    val user: UserDto,
    val since: Long,
    val groupIds: List<String> = emptyList()
)
