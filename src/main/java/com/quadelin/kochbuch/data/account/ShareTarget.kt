package com.quadelin.kochbuch.data.account

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Who something is shared with — an account's email or its user id.
 * Serializes to the `userId`/`email` and `role` body fields.
 */
sealed interface ShareTarget {
    data class Email(val email: String) : ShareTarget
    data class User(val userId: String) : ShareTarget

    /**
     * Emails are trimmed of surrounding whitespace; user ids are sent as given.
     */
    fun body(role: String): JsonObject = buildJsonObject {
        // Inside the builder, plain this is the JsonObjectBuilder, hence the label.
        when (val target = this@ShareTarget) {
            is Email -> put("email", target.email.trim())
            is User -> put("userId", target.userId)
        }
        put("role", role)
    }
}
