/*
 * Serializable login reply pairing a token string with a UserDto.
 */
package com.quadelin.kochbuch.data.account

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either key is missing.
 */
@Serializable
data class LoginResponse(
    val token: String,
    val user: UserDto,
)
