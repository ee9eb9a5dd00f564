/*
 * Serializable user record; fields after id and displayName have defaults, so input may omit them.
 */
package com.quadelin.kochbuch.data.account

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: String,
    val displayName: String,
    val email: String = "",
    val username: String? = null,
    val createdAt: Long = 0,
    val isAdmin: Boolean = false
)
