package com.quadelin.kochbuch.data.account

import com.quadelin.kochbuch.data.source.HttpJson
import com.quadelin.kochbuch.data.source.normalizeUrl as normalizeSourceUrl
import com.quadelin.kochbuch.data.store.appJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

class ServerApi(
    private val api: String,
    private val http: HttpJson,
) {
    companion object {
        /**
         * Sits in the companion so a URL can be normalized without a ServerApi instance. It only
         * forwards to the source-layer function.
         */
        fun normalizeUrl(url: String): String = normalizeSourceUrl(url)
    }

    suspend fun updateMenu(
        id: String, name: String, description: String, plannedDate: String?
    ): MenuDto =
        decode(MenuDto.serializer(), http.patch("$api/menus/$id", obj {
            put("name", name); put("description", description)
            // A null plannedDate is still written, as JSON null, so the key is always present in
            // this patch body.
            put("plannedDate", plannedDate)
        }))

    /**
     * Only plannedDate goes in the body, so name and description are left out of this patch. A
     * null date is sent as JSON null.
     */
    suspend fun setMenuPlannedDate(id: String, plannedDate: String?): MenuDto =
        decode(MenuDto.serializer(),
            http.patch("$api/menus/$id", obj { put("plannedDate", plannedDate) }))

    suspend fun setMenuPersons(id: String, persons: Int): MenuDto =
        decode(MenuDto.serializer(),
            http.patch("$api/menus/$id", obj { put("persons", persons) }))

    suspend fun deleteMenu(id: String) {
        http.delete("$api/menus/$id")
    }

    suspend fun addDishes(id: String, dishes: List<DishDto>): MenuDto =
        decode(
            MenuDto.serializer(),
            http.post("$api/menus/$id/dishes", appJson.encodeToJsonElement(AddDishes(dishes))),
        )

    /**
     * Unlike deleteMenu, this delete's response body is decoded, as the updated MenuDto.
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
}
