package com.quadelin.kochbuch.data.account

/** An active account connection: the server URL, the token and the user. */
data class Session(
    val serverUrl: String,
    val token: String,
    val user: UserDto,
)
