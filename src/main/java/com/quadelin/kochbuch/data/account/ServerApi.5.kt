package com.quadelin.kochbuch.data.account

import com.quadelin.kochbuch.data.source.HttpJson
import com.quadelin.kochbuch.data.store.appJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.put

/**
 * Every endpoint is built as "$api/...", so api is used as the base with no trailing slash of its
 * own, and ids go into the path as given.
 */
class ServerApi(
    private val api: String,
    private val http: HttpJson,
) {
    companion object {
        // Qualified so the call reaches the shared helper instead of recursing into this function.
        fun normalizeUrl(url: String): String = com.quadelin.kochbuch.data.source.normalizeUrl(url)
    }

    // Shopping lists ------------------------------------------------------------------------

    /** A shopping list by id. */
    suspend fun shoppingList(id: String): ShoppingListDto =
        decode(ShoppingListDto.serializer(), http.get("$api/shopping-lists/$id"))

    /** Create a shopping list with the given items. */
    suspend fun createShoppingList(name: String, items: List<ItemDto> = emptyList()): ShoppingListDto =
        decode(
            ShoppingListDto.serializer(),
            http.post("$api/shopping-lists", appJson.encodeToJsonElement(NewList.serializer(), NewList(name, items))),
        )

    /** Rename a list. */
    suspend fun renameShoppingList(id: String, name: String): ShoppingListDto =
        decode(
            ShoppingListDto.serializer(),
            http.patch("$api/shopping-lists/$id", obj { put("name", name) }),
        )

    /** Copy a list under the given name. */
    suspend fun copyShoppingList(id: String, name: String): ShoppingListDto =
        decode(
            ShoppingListDto.serializer(),
            http.post("$api/shopping-lists/$id/copy", obj { put("name", name) }),
        )

    /** Delete a list. */
    suspend fun deleteShoppingList(id: String) {
        // Nothing is decoded from the response, so the caller gets Unit whatever the server
        // returns.
        http.delete("$api/shopping-lists/$id")
    }

    /** The members of a list. */
    suspend fun shoppingMembers(id: String): List<MemberDto> =
        decode(ListSerializer(MemberDto.serializer()), http.get("$api/shopping-lists/$id/members"))

    /** Share a list with the given target and role. */
    suspend fun shareShoppingList(id: String, target: ShareTarget, role: String): MemberDto =
        decode(
            MemberDto.serializer(),
            http.post("$api/shopping-lists/$id/members", target.body(role)),
        )

    /**
     * Changes an existing member's role, addressed by the same userId path segment that
     * unshareShoppingList uses.
     */
    suspend fun setShoppingRole(id: String, userId: String, role: String): MemberDto =
        decode(
            MemberDto.serializer(),
            http.patch("$api/shopping-lists/$id/members/$userId", obj { put("role", role) }),
        )

    /**
     * Removes one member from the list, while the list itself stays; deleteShoppingList removes
     * the whole list.
     */
    suspend fun unshareShoppingList(id: String, userId: String) {
        http.delete("$api/shopping-lists/$id/members/$userId")
    }

}
