package com.quadelin.kochbuch.data.shopping

import kotlinx.serialization.Serializable

@Serializable
data class ShoppingList(
    val id: String,
    val name: String,
    val items: List<ShoppingItem> = emptyList(),
    val recipes: List<ShoppingRecipe> = emptyList(),
    val created: Long = 0,
    val modified: Long = 0,
    /** true when this list is a remote list (vs. a purely local list). */
    val remote: Boolean = false,
    /** the caller's role on this list; "viewer" may not edit. */
    val role: String = "owner",
    /** display name of the list owner (shared lists). */
    val ownerName: String = "",
    val memberCount: Int = 1,
    /** summary counters that take precedence over counting [items]. */
    val summaryOpen: Int? = null,
    val summaryTotal: Int? = null,
) {
    /**
     * Non-null summary counters win even over loaded items, so counts may differ from the rows
     * shown.
     */
    val openCount: Int get() = summaryOpen ?: items.count { !it.checked }
    val itemCount: Int get() = summaryTotal ?: items.size
    val isOwner: Boolean get() = role == "owner"
    /**
     * Any role but "viewer", including unknown ones, may edit.
     */
    val canEdit: Boolean get() = role != "viewer"
    /**
     * The default memberCount of 1 reads as unshared.
     */
    val isShared: Boolean get() = memberCount > 1
}
