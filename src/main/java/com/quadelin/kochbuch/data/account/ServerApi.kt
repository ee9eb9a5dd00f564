/*
 * Wraps the server's version-1 REST API in suspend functions, one per endpoint, covering login,
 * profile, friends and friend groups, invites, cookbooks and recipes, shopping lists and menus,
 * including how each is shared. Each call builds a URL under the normalized base plus "/api/v1"
 * and sends it through one HttpJson instance that carries the optional bearer header. The returned
 * JSON goes through decode, which rethrows decoding failures as SourceException.Parse. Request
 * bodies are either built inline with obj or encoded from small private @Serializable wrappers
 * through appJson. Functions returning Unit ignore the response body, and the live-URL functions
 * send no request at all.
 */
package com.quadelin.kochbuch.data.account

import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeSummary
import com.quadelin.kochbuch.data.shopping.ShoppingRecipe
import com.quadelin.kochbuch.data.source.HttpJson
import com.quadelin.kochbuch.data.source.SourceException
import com.quadelin.kochbuch.data.store.appJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import java.net.URLEncoder

/**
 * Base URL, token and header are all fixed in the constructor, so logging in as someone else or
 * dropping the header takes a new ServerApi instance.
 */
class ServerApi(baseUrl: String, token: String?, val client: OkHttpClient) {
    val base = normalizeUrl(baseUrl)
    private val api = "$base/api/v1"
    /**
     * A null token leaves this null; it is public, so code outside this class can read the same
     * "Bearer <token>" value.
     */
    val authHeader = token?.let { "Bearer $it" }
    /**
     * With no token the header map is empty and no request carries Authorization; the map is
     * passed once here and applies to every call of this instance.
     */
    private val http = HttpJson(client, authHeader?.let { mapOf("Authorization" to it) } ?: emptyMap())

    companion object {
        // The fully qualified name is required because an unqualified normalizeUrl call here would
        // resolve to this same companion function and recurse.
        fun normalizeUrl(url: String): String =
            com.quadelin.kochbuch.data.source.normalizeUrl(url)
    }

    // Auth ------------------------------------------------------------------------------------

    suspend fun info(): ServerInfoDto = decode(
        ServerInfoDto.serializer(),
        http.get("$api/info"),
    )

    /**
     * Sends the credentials plus a device label; the decoded LoginResponse does not change this
     * instance's header, so any token in it only takes effect in a new ServerApi.
     */
    suspend fun login(email: String, password: String, device: String): LoginResponse = decode(
        LoginResponse.serializer(),
        http.post(
            "$api/auth/login",
            obj { put("email", email); put("password", password); put("device", device) },
        ),
    )

    /**
     * Only the email is sent, and the response body is dropped, so the caller learns nothing
     * beyond what http.post itself raises.
     */
    suspend fun requestPasswordReset(email: String) {
        http.post("$api/auth/password-reset", obj { put("email", email) })
    }

    /**
     * Posts an empty JSON object {} rather than no body, the same shape used for accept, reject,
     * leave and uncheck-all.
     */
    suspend fun logout() { http.post("$api/auth/logout", obj {}) }

    // Profile & users -------------------------------------------------------------------------

    suspend fun me(): UserDto = decode(UserDto.serializer(), http.get("$api/me"))

    /**
     * PATCH with a single key, so only displayName changes; updateUsername below does the same for
     * username alone.
     */
    suspend fun updateName(name: String): UserDto = decode(
        UserDto.serializer(),
        http.patch("$api/me", obj { put("displayName", name) }),
    )

    suspend fun updateUsername(username: String): UserDto = decode(
        UserDto.serializer(),
        http.patch("$api/me", obj { put("username", username) }),
    )

    /**
     * The query is form-encoded by enc before it goes into the URL, e.g. "anna maria" becomes
     * q=anna+maria.
     */
    suspend fun searchUsers(query: String): List<UserSearchDto> = decode(
        ListSerializer(UserSearchDto.serializer()),
        http.get("$api/users/search?q=${enc(query)}"),
    )

    // Friends ---------------------------------------------------------------------------------

    suspend fun friends(): List<FriendDto> = decode(
        ListSerializer(FriendDto.serializer()),
        http.get("$api/friends"),
    )

    /**
     * Addressed by the friend's user id, whereas accept, reject and cancel address a request by
     * the request's own id.
     */
    suspend fun removeFriend(userId: String) { http.delete("$api/friends/$userId") }

    suspend fun friendRequests(): List<FriendRequestDto> = decode(
        ListSerializer(FriendRequestDto.serializer()),
        http.get("$api/friends/requests"),
    )

    /**
     * The target user's id travels in the body, not the path; the server's response is not read.
     */
    suspend fun sendFriendRequest(userId: String) {
        http.post("$api/friends/requests", obj { put("userId", userId) })
    }

    /**
     * Accept and reject differ only in the path suffix; both post an empty object.
     */
    suspend fun acceptFriendRequest(id: String) {
        http.post("$api/friends/requests/$id/accept", obj {})
    }

    suspend fun rejectFriendRequest(id: String) {
        http.post("$api/friends/requests/$id/reject", obj {})
    }

    /**
     * Cancelling uses DELETE on the request itself rather than a POST action like accept and
     * reject.
     */
    suspend fun cancelFriendRequest(id: String) { http.delete("$api/friends/requests/$id") }

    // ---- friend groups --------------------------------------------------------------

    suspend fun friendGroups(): List<FriendGroupDto> =
        decode(ListSerializer(FriendGroupDto.serializer()), http.get("$api/friend-groups"))

    /**
     * The description is always sent, even when empty, since the parameter is non-null.
     */
    suspend fun createFriendGroup(name: String, description: String): FriendGroupDto =
        decode(FriendGroupDto.serializer(), http.post("$api/friend-groups", obj {
            put("name", name)
            put("description", description)
        }))

    /**
     * Both fields are sent on every update, so a caller changing only one must pass the current
     * value of the other.
     */
    suspend fun updateFriendGroup(id: String, name: String, description: String): FriendGroupDto =
        decode(FriendGroupDto.serializer(), http.patch("$api/friend-groups/$id", obj {
            put("name", name)
            put("description", description)
        }))

    suspend fun deleteFriendGroup(id: String) { http.delete("$api/friend-groups/$id") }

    /**
     * Leaving is a POST on the group; deleteFriendGroup above removes the group itself.
     */
    suspend fun leaveFriendGroup(id: String) { http.post("$api/friend-groups/$id/leave", obj {}) }

    /**
     * PUT replaces the whole member set with userIds; an empty list sends "userIds": [], and the
     * updated group is returned.
     */
    suspend fun setFriendGroupMembers(id: String, userIds: List<String>): FriendGroupDto =
        decode(FriendGroupDto.serializer(), http.put("$api/friend-groups/$id/members", obj {
            put("userIds", JsonArray(userIds.map { JsonPrimitive(it) }))
        }))

    /**
     * The opposite direction to setFriendGroupMembers: replaces all groups of one friend, and the
     * response is not decoded.
     */
    suspend fun setFriendGroups(userId: String, groupIds: List<String>) {
        http.put("$api/friends/$userId/groups", obj {
            put("groupIds", JsonArray(groupIds.map { JsonPrimitive(it) }))
        })
    }

    // ---- invites --------------------------------------------------------------------

    suspend fun invite(email: String): InviteDto =
        decode(InviteDto.serializer(), http.post("$api/invites", obj { put("email", email) }))

    suspend fun invites(): List<InviteDto> =
        decode(ListSerializer(InviteDto.serializer()), http.get("$api/invites"))

    suspend fun revokeInvite(id: String) { http.delete("$api/invites/$id") }

    // ---- cookbooks ------------------------------------------------------------------

    suspend fun cookbooks(): List<CookbookDto> =
        decode(ListSerializer(CookbookDto.serializer()), http.get("$api/cookbooks"))

    /*
     * Maps cookbook, member and recipe endpoints onto [http]; ids, names and roles go into paths and
     * bodies as given, without checks here.
     */
    // ── cookbooks ──────────────────────────────────────────────────────────
    suspend fun createCookbook(name: String): CookbookDto =
        decode(CookbookDto.serializer(), http.post("$api/cookbooks", obj { put("name", name) }))

    suspend fun renameCookbook(id: String, name: String): CookbookDto =
        decode(CookbookDto.serializer(), http.patch("$api/cookbooks/$id", obj { put("name", name) }))

    suspend fun deleteCookbook(id: String) {
        http.delete("$api/cookbooks/$id")
    }

    suspend fun cookbookMembers(id: String): List<MemberDto> =
        decode(ListSerializer(MemberDto.serializer()), http.get("$api/cookbooks/$id/members"))

    /**
     * The body comes entirely from target.body(role); shareRecipe, shareShoppingList and shareMenu
     * build theirs the same way.
     */
    suspend fun shareCookbook(id: String, target: ShareTarget, role: String): MemberDto =
        decode(MemberDto.serializer(), http.post("$api/cookbooks/$id/members", target.body(role)))

    /**
     * The member is addressed by user id in the path, and only the role key is sent.
     */
    suspend fun setCookbookRole(id: String, userId: String, role: String): MemberDto =
        decode(MemberDto.serializer(), http.patch("$api/cookbooks/$id/members/$userId", obj { put("role", role) }))

    suspend fun unshareCookbook(id: String, userId: String) {
        http.delete("$api/cookbooks/$id/members/$userId")
    }

    // ── recipes ────────────────────────────────────────────────────────────
    suspend fun recipes(cookbookId: String): List<RecipeSummary> =
        decode(ListSerializer(RecipeSummary.serializer()), http.get("$api/cookbooks/$cookbookId/recipes"))

    /** [recipes] reporting download progress through [onBytes]. */
    suspend fun recipes(cookbookId: String, onBytes: (Long, Long?) -> Unit): List<RecipeSummary> =
        decode(ListSerializer(RecipeSummary.serializer()), http.get("$api/cookbooks/$cookbookId/recipes", onBytes))

    /**
     * Returns the full Recipe, while recipes() returns only RecipeSummary entries for the
     * cookbook.
     */
    suspend fun recipe(cookbookId: String, id: String): Recipe =
        decode(Recipe.serializer(), http.get("$api/cookbooks/$cookbookId/recipes/$id"))

    /**
     * Sends the raw bytes with the given mime type through putFile and decodes the response as a
     * Recipe, so the caller gets the recipe as the server holds it after the upload.
     */
    suspend fun uploadImage(cookbookId: String, id: String, bytes: ByteArray, mime: String): Recipe =
        decode(Recipe.serializer(), http.putFile("$api/cookbooks/$cookbookId/recipes/$id/image", "file", "image", mime, bytes))

    /**
     * The whole recipe is encoded by encode, and the Recipe the server sends back is returned
     * rather than r.
     */
    suspend fun createRecipe(cookbookId: String, r: Recipe): Recipe =
        decode(Recipe.serializer(), http.post("$api/cookbooks/$cookbookId/recipes", encode(r)))

    /**
     * The path id is taken from r.id, so there is no separate id parameter; PUT sends the complete
     * recipe.
     */
    suspend fun updateRecipe(cookbookId: String, r: Recipe): Recipe =
        decode(Recipe.serializer(), http.put("$api/cookbooks/$cookbookId/recipes/${r.id}", encode(r)))

    suspend fun deleteRecipe(cookbookId: String, id: String) {
        http.delete("$api/cookbooks/$cookbookId/recipes/$id")
    }

    /**
     * Recipe membership is nested under the cookbook path, so both ids are needed.
     */
    suspend fun recipeMembers(cookbookId: String, id: String): List<MemberDto> =
        decode(ListSerializer(MemberDto.serializer()), http.get("$api/cookbooks/$cookbookId/recipes/$id/members"))

    suspend fun shareRecipe(cookbookId: String, id: String, target: ShareTarget, role: String): MemberDto =
        decode(MemberDto.serializer(), http.post("$api/cookbooks/$cookbookId/recipes/$id/members", target.body(role)))

    suspend fun setRecipeRole(cookbookId: String, id: String, userId: String, role: String): MemberDto =
        decode(MemberDto.serializer(), http.patch("$api/cookbooks/$cookbookId/recipes/$id/members/$userId",
            obj { put("role", role) }))

    suspend fun unshareRecipe(cookbookId: String, id: String, userId: String) {
        http.delete("$api/cookbooks/$cookbookId/recipes/$id/members/$userId")
    }

    /**
     * Fetched from a top-level path, not from within any cookbook.
     */
    suspend fun sharedRecipes(): List<SharedRecipeDto> =
        decode(ListSerializer(SharedRecipeDto.serializer()), http.get("$api/shared-recipes"))

    suspend fun shoppingLists(): List<ShoppingListDto> =
        decode(ListSerializer(ShoppingListDto.serializer()), http.get("$api/shopping-lists"))

    /*
     * Every endpoint is built as "$api/...", so api is used as the base with no trailing slash of its
     * own, and ids go into the path as given.
     */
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
        // Like the other deletes except removeDish, the response is ignored.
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
     * The role is patched per member by user id, matching the cookbook, recipe and menu role
     * calls.
     */
    suspend fun setShoppingRole(id: String, userId: String, role: String): MemberDto =
        decode(
            MemberDto.serializer(),
            http.patch("$api/shopping-lists/$id/members/$userId", obj { put("role", role) }),
        )

    suspend fun unshareShoppingList(id: String, userId: String) {
        http.delete("$api/shopping-lists/$id/members/$userId")
    }

    /*
     * REST client for the server's shopping list and menu endpoints. This class just moves JSON:
     * request bodies are encoded with [appJson] and responses are decoded into the DTO types.
     */
  suspend fun addItems(id: String, items: List<ItemDto>, recipe: ShoppingRecipe? = null): ShoppingListDto =
      decode(ShoppingListDto.serializer(),
          http.post("$api/shopping-lists/$id/items",
              appJson.encodeToJsonElement(AddItems.serializer(), AddItems(items, recipe))))

  /**
   * The caller's JSON goes out unchanged as the PATCH body, so the caller decides which item
   * fields change; nothing is returned.
   */
  suspend fun patchItem(id: String, itemId: String, patch: JsonElement) {
    http.patch("$api/shopping-lists/$id/items/$itemId", patch)
  }
  suspend fun deleteItem(id: String, itemId: String) {
    http.delete("$api/shopping-lists/$id/items/$itemId")
  }
  /**
   * The fixed path "items/group" carries all item ids in the body, so one call moves several items
   * into the group and returns the whole list.
   */
  suspend fun setItemGroup(id: String, itemIds: List<String>, group: String): ShoppingListDto =
      decode(ShoppingListDto.serializer(),
          http.post("$api/shopping-lists/$id/items/group",
              appJson.encodeToJsonElement(SetGroup.serializer(), SetGroup(itemIds, group))))

  /**
   * Groups are addressed by their current name, not by an id, so both old and new names are sent.
   */
  suspend fun renameGroup(id: String, name: String, newName: String): ShoppingListDto =
      decode(ShoppingListDto.serializer(),
          http.post("$api/shopping-lists/$id/groups/rename",
              obj { put("name", name); put("newName", newName) }))

  /**
   * checkedOnly goes out as a JSON boolean; the updated list is returned.
   */
  suspend fun clearList(id: String, checkedOnly: Boolean): ShoppingListDto =
      decode(ShoppingListDto.serializer(),
          http.post("$api/shopping-lists/$id/clear",
              obj { put("checkedOnly", checkedOnly) }))

  suspend fun uncheckAll(id: String): ShoppingListDto =
      decode(ShoppingListDto.serializer(),
          http.post("$api/shopping-lists/$id/uncheck-all", obj {}))

  suspend fun menus(): List<MenuDto> =
      decode(ListSerializer(MenuDto.serializer()),
          http.get("$api/menus"))

  suspend fun menu(id: String): MenuDto =
      decode(MenuDto.serializer(),
          http.get("$api/menus/$id"))

  /** Creates a menu from its name, description, planned date, persons and dishes. Returns the
   *  new menu. */
  suspend fun createMenu(
      name: String,
      description: String,
      plannedDate: String?,
      persons: Int,
      dishes: List<DishDto> = emptyList(),
  ): MenuDto =
      decode(MenuDto.serializer(), http.post("$api/menus",
          appJson.encodeToJsonElement(NewMenu.serializer(), NewMenu(name, description, plannedDate, persons, dishes))))

    /**
     * All three fields are sent on each call; a null plannedDate is written by put as JSON null
     * rather than left out.
     */
    suspend fun updateMenu(
        id: String, name: String, description: String, plannedDate: String?
    ): MenuDto =
        decode(MenuDto.serializer(), http.patch("$api/menus/$id", obj {
            put("name", name); put("description", description)
            put("plannedDate", plannedDate)
        }))

    /**
     * Touches only plannedDate; passing null sends JSON null for that key.
     */
    suspend fun setMenuPlannedDate(id: String, plannedDate: String?): MenuDto =
        decode(MenuDto.serializer(),
            http.patch("$api/menus/$id", obj { put("plannedDate", plannedDate) }))

    /**
     * persons is sent as a JSON number and is the only key in this PATCH.
     */
    suspend fun setMenuPersons(id: String, persons: Int): MenuDto =
        decode(MenuDto.serializer(),
            http.patch("$api/menus/$id", obj { put("persons", persons) }))

    suspend fun deleteMenu(id: String) {
        http.delete("$api/menus/$id")
    }

    /**
     * The reified encodeToJsonElement infers the AddDishes serializer from the argument type.
     */
    suspend fun addDishes(id: String, dishes: List<DishDto>): MenuDto =
        decode(
            MenuDto.serializer(),
            http.post("$api/menus/$id/dishes", appJson.encodeToJsonElement(AddDishes(dishes))),
        )

    /**
     * Unlike the other deletes, the response of this one is decoded, as the updated menu.
     */
    suspend fun removeDish(id: String, dishId: String): MenuDto =
        decode(MenuDto.serializer(), http.delete("$api/menus/$id/dishes/$dishId"))

    suspend fun menuMembers(id: String): List<MemberDto> =
        decode(ListSerializer(MemberDto.serializer()), http.get("$api/menus/$id/members"))

    suspend fun shareMenu(id: String, target: ShareTarget, role: String): MemberDto =
        decode(MemberDto.serializer(), http.post("$api/menus/$id/members", target.body(role)))

    suspend fun setMenuRole(id: String, userId: String, role: String): MemberDto =
        decode(
            MemberDto.serializer(),
            http.patch("$api/menus/$id/members/$userId", obj { put("role", role) }),
        )

    suspend fun unshareMenu(id: String, userId: String) {
        http.delete("$api/menus/$id/members/$userId")
    }

    fun liveUrl(listId: String): String = ws("$api/shopping-lists/$listId/ws")

    fun shoppingListsLiveUrl(): String = ws("$api/shopping-lists/ws")

    fun menuLiveUrl(menuId: String): String = ws("$api/menus/$menuId/ws")

    fun friendsLiveUrl(): String = ws("$api/friends/ws")

    fun cookbooksLiveUrl(): String = ws("$api/cookbooks/ws")

    /**
     * Like the other live URLs, this shares base with the REST calls, so both always point at the
     * same server.
     */
    fun menusLiveUrl(): String = ws("$api/menus/ws")

    /** Turns an http(s) URL into the matching ws(s) URL. */
    private fun ws(url: String): String =
        url.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")

    /**
     * URLEncoder form-encodes: spaces become "+" and reserved characters become percent escapes.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Inline so the builder lambda at each call site adds no function object.
     */
    private inline fun obj(block: JsonObjectBuilder.() -> Unit): JsonObject =
        buildJsonObject(block)

    /**
     * Used for both createRecipe and updateRecipe, so a recipe goes out in the same JSON form
     * either way.
     */
    private fun encode(r: Recipe): JsonElement = appJson.encodeToJsonElement(Recipe.serializer(), r)

    /**
     * Shared by every typed call, so parse failures reach callers as SourceException.Parse rather
     * than as library exceptions.
     */
    private fun <T> decode(s: KSerializer<T>, e: JsonElement): T =
        try {
            appJson.decodeFromJsonElement(s, e)
        } catch (ex: SerializationException) {
            // SerializationException is a subclass of IllegalArgumentException, so this catch must
            // come first to take decoding errors.
            throw SourceException.Parse(ex)
        } catch (ex: IllegalArgumentException) {
            // Catches any other IllegalArgumentException raised during decoding and wraps it the
            // same way.
            throw SourceException.Parse(ex)
        }

    /**
     * The field names become the JSON keys of the add-items body, "items" and "recipe".
     */
    @Serializable
    private data class AddItems(val items: List<ItemDto>, val recipe: ShoppingRecipe?)

    @Serializable
    private data class AddDishes(val dishes: List<DishDto>)

    /**
     * items has no default here, so the key is always written, as [] for the empty default of
     * createShoppingList.
     */
    @Serializable
    private data class NewList(val name: String, val items: List<ItemDto>)

    /**
     * Field order and names define the body of the create-menu request.
     */
    @Serializable
    private data class NewMenu(
        val name: String,
        val description: String,
        val plannedDate: String?,
        val persons: Int,
        val dishes: List<DishDto>,
    )

    /**
     * Carries the item ids and the target group name for setItemGroup.
     */
    @Serializable
    private data class SetGroup(val itemIds: List<String>, val group: String)
}
