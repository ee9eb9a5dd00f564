/*
 * Search result record with a friendStatus string, "none" unless given.
 */
package com.quadelin.kochbuch.data.account

import kotlinx.serialization.Serializable

// --- Freunde ---

@Serializable
data class UserSearchDto(
    val id: String,
    val displayName: String,
    val email: String = "",
    val username: String? = null,
    val friendStatus: String = "none"
) {
    /**
     * Drops friendStatus; createdAt becomes 0 and isAdmin false.
     */
    fun toUser() = UserDto(id, displayName, email, username)
}
