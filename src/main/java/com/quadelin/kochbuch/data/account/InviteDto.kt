/*
 * Holds one invite record for kotlinx.serialization; a missing usedAt decodes as null.
 */
package com.quadelin.kochbuch.data.account

import kotlinx.serialization.Serializable

@Serializable
data class InviteDto(
    val id: String,
    val email: String,
    val createdAt: Long,
    val expiresAt: Long,
    val usedAt: Long? = null,
    val status: String,
)
