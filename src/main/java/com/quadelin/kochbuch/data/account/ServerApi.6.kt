package com.quadelin.kochbuch.data.account

import com.quadelin.kochbuch.data.shopping.ShoppingRecipe
import com.quadelin.kochbuch.data.source.HttpJson
import com.quadelin.kochbuch.data.store.appJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.put

/**
 * REST client for the server's shopping list and menu endpoints. This class just moves JSON:
 * request bodies are encoded with [appJson] and responses are decoded into the DTO types.
 */
class ServerApi(private val api: String, private val http: HttpJson) {
  companion object {
    // Delegates to the shared URL normalizer with its default options.
    fun normalizeUrl(url: String): String = com.quadelin.kochbuch.data.source.normalizeUrl(url)
  }

  /**
   * Returns the whole list as the server decodes it, not just the added items, so callers can
   * replace their local copy.
   */
  suspend fun addItems(id: String, items: List<ItemDto>, recipe: ShoppingRecipe): ShoppingListDto =
      decode(ShoppingListDto.serializer(),
          http.post("$api/shopping-lists/$id/items",
              appJson.encodeToJsonElement(AddItems.serializer(), AddItems(items, recipe))))


  /**
   * The patch element is sent exactly as given and any response body is ignored, so callers must
   * reload the list themselves to see the result.
   */
  suspend fun patchItem(id: String, itemId: String, patch: JsonElement) {
    http.patch("$api/shopping-lists/$id/items/$itemId", patch)
  }
  /**
   * Like patchItem, nothing is decoded here, so the caller gets no updated list back.
   */
  suspend fun deleteItem(id: String, itemId: String) {
    http.delete("$api/shopping-lists/$id/items/$itemId")
  }
  /**
   * All given item ids move into the one group in a single request.
   */
  suspend fun setItemGroup(id: String, itemIds: List<String>, group: String): ShoppingListDto =
      decode(ShoppingListDto.serializer(),
          http.post("$api/shopping-lists/$id/items/group",
              appJson.encodeToJsonElement(SetGroup.serializer(), SetGroup(itemIds, group))))


  suspend fun renameGroup(id: String, name: String, newName: String): ShoppingListDto =
      decode(ShoppingListDto.serializer(),
          http.post("$api/shopping-lists/$id/groups/rename",
              obj { put("name", name); put("newName", newName) }))


  suspend fun clearList(id: String, checkedOnly: Boolean): ShoppingListDto =
      decode(ShoppingListDto.serializer(),
          http.post("$api/shopping-lists/$id/clear",
              obj { put("checkedOnly", checkedOnly) }))


  /**
   * The endpoint takes no parameters, yet an empty JSON object is still posted as the body.
   */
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
      plannedDate: String,
      persons: Int,
      dishes: List<DishDto> = emptyList(),
  ): MenuDto =
      decode(MenuDto.serializer(), http.post("$api/menus",
          appJson.encodeToJsonElement(NewMenu.serializer(), NewMenu(name, description, plannedDate, persons, dishes))))

}
