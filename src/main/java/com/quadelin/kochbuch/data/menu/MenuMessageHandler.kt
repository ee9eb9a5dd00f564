/*
 * Handles decoded live-stream JSON messages. A "menus" message is decoded into a list of menu
 * DTOs, converted through the service and published as the new remote menus. After that, the
 * account's error state is cleared.
 */
package com.quadelin.kochbuch.data.menu

import com.quadelin.kochbuch.data.account.MenuDto
import com.quadelin.kochbuch.data.store.appJson
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

    /**
     * Verarbeitet eingehende Live-Nachrichten. Nachrichten vom Typ
     * "menus" ersetzen die Server-Menues; nicht lesbare Listen werden
     * ignoriert. Liefert immer false.
     */
    internal class MenuMessageHandler(
        private val scope: ProducerScope<Boolean>,
        private val service: MenuService
    ) : (JsonObject) -> Boolean {
        override fun invoke(msg: JsonObject): Boolean {
            // A missing type field, or any type other than "menus", falls straight through to the
            // final return.
            when (msg["type"]?.jsonPrimitive?.content) {
                "menus" -> {
                    val menus =
                        runCatching {
                            appJson.decodeFromJsonElement(
                                ListSerializer(MenuDto.serializer()),
                                msg["menus"]!!
                            )
                        }.getOrNull() ?: return false
                    service.remoteMenus.value = menus.map { service.toModel(it) }
                    // Ein frischer Stand setzt den Fehlerstatus zurueck.
                    service.account.reportResult(null)
                }
            }
            return false
        }
    }
