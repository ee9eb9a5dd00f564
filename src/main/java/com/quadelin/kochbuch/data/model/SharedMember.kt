package com.quadelin.kochbuch.data.model

import kotlinx.serialization.Serializable

/** A member of shared content: user id, display name and role. */
@Serializable
data class SharedMember(
    val userId: String,
    val name: String,
    val role: String,
)
