package com.quadelin.kochbuch.data.account

import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.shopping.ShoppingRecipe
import com.quadelin.kochbuch.data.source.SourceException
import com.quadelin.kochbuch.data.source.normalizeUrl as formatUrl
import com.quadelin.kochbuch.data.store.appJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import java.net.URLEncoder

class ServerApi(private val api: String) {

    fun liveUrl(listId: String): String = ws("$api/shopping-lists/$listId/ws")

    fun shoppingListsLiveUrl(): String = ws("$api/shopping-lists/ws")

    fun menuLiveUrl(menuId: String): String = ws("$api/menus/$menuId/ws")

    fun friendsLiveUrl(): String = ws("$api/friends/ws")

    fun cookbooksLiveUrl(): String = ws("$api/cookbooks/ws")

    fun menusLiveUrl(): String = ws("$api/menus/ws")

    /** Turns an http(s) URL into the matching ws(s) URL. */
    private fun ws(url: String): String =
        url.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")

    /**
     * Form encoding: a space becomes "+" and "&" becomes "%26", e.g. "a b&c" gives "a+b%26c".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private inline fun obj(block: JsonObjectBuilder.() -> Unit): JsonObject =
        buildJsonObject(block)

    private fun encode(r: Recipe): JsonElement = appJson.encodeToJsonElement(Recipe.serializer(), r)

    /**
     * Both exception types become SourceException.Parse, so callers handle one failure kind for
     * malformed server JSON; any other exception passes through unchanged.
     */
    private fun <T> decode(s: KSerializer<T>, e: JsonElement): T =
        try {
            appJson.decodeFromJsonElement(s, e)
        } catch (ex: SerializationException) {
            throw SourceException.Parse(ex)
        } catch (ex: IllegalArgumentException) {
            throw SourceException.Parse(ex)
        }

    @Serializable
    private data class AddItems(val items: List<ItemDto>, val recipe: ShoppingRecipe?)

    @Serializable
    private data class AddDishes(val dishes: List<DishDto>)

    @Serializable
    private data class NewList(val name: String, val items: List<ItemDto>)

    companion object {

        /**
         * Calls the source package's extension through the formatUrl alias, so the name does not
         * resolve to this companion function.
         */
        fun normalizeUrl(url: String): String = url.formatUrl()
    }
}
