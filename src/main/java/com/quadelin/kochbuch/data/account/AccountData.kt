/*
 * Pairs a server URL with its user record as one kotlinx-serializable value.
 */
package com.quadelin.kochbuch.data.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountData(
    val serverUrl: String,
    val user: UserDto,
)
