/*
 * Holds a serializable menu record that stores its date, role and member count as raw values, with
 * getters that turn them into a parsed day and permission flags.
 */
package com.quadelin.kochbuch.data.menu

import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * Menü = benannte, benutzerdefinierte Zusammenstellung von Rezepten.
 */
@Serializable
data class Menu(
    val id: String,
    val name: String,
    val description: String = "",
    val plannedDate: String? = null,
    val persons: Int = DEFAULT_PERSONS,
    val dishes: List<Dish> = emptyList(),
    val created: Long = 0L,
    val modified: Long = 0L,
    val remote: Boolean = false,
    val role: String = "owner",
    val ownerName: String = "",
    val memberCount: Int = 1
) {
    companion object {
        const val DEFAULT_PERSONS = 4
    }

    /**
     * Null when no date is stored and also when the text is not an ISO-8601 date, because parse
     * failures are swallowed.
     */
    val plannedDay: LocalDate?
        get() = plannedDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    val isOwner: Boolean get() = role == "owner"
    /**
     * Any role except "viewer", including unknown strings, allows editing.
     */
    val canEdit: Boolean get() = role != "viewer"
    val isShared: Boolean get() = memberCount > 1
}
