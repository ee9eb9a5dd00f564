/*
 * Serializable friend request record that pairs a user with a direction string and a creation
 * time.
 */
package com.quadelin.kochbuch.data.account

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequestDto(
    val id: String,
    val user: UserDto,
    val direction: String,
    val createdAt: Long
) {
    /**
     * True only for the exact string "incoming"; any other value, including a different letter
     * case, gives false.
     */
    val incoming: Boolean get() = direction == "incoming"
}
