/*
 * Keeps all menus as one JSON list in the app's files directory and exposes it as a flow along
 * with suspend functions that change it. Every change goes through store.update as a function from
 * the old list to the new one. Changes to a single menu go through edit, which also sets the
 * modified time. New menus and added dishes get fresh random UUIDs, so any dish ids passed in are
 * replaced.
 */
package com.quadelin.kochbuch.data.menu

import android.content.Context
import com.quadelin.kochbuch.data.store.JsonFileStore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer

class MenuRepository(context: Context) {

    private val store = JsonFileStore(
        file = File(context.filesDir, "menus.json"),
        serializer = ListSerializer(Menu.serializer()),
        defaultValue = { emptyList() },
    )

    /** Alle gespeicherten Menüs. */
    val menus: Flow<List<Menu>> = store.data.filterNotNull()

    /**
     * Emits null while no stored menu has this id, and emits again whenever the stored list
     * changes.
     */
    fun menu(id: String): Flow<Menu?> = menus.map { all -> all.find { it.id == id } }

    suspend fun all(): List<Menu> = store.load()

    suspend fun create(
        name: String,
        description: String,
        plannedDate: String?,
        persons: Int,
        dishes: List<Dish>,
    ): Menu {
        // One timestamp is used for both created and modified, so a new menu starts with the two
        // equal.
        val now = System.currentTimeMillis()
        val menu = Menu(
            id = newId(),
            name = name.trim(),
            description = description.trim(),
            plannedDate = plannedDate,
            persons = persons,
            dishes = dishes.map { it.copy(id = newId()) },
            created = now,
            modified = now,
        )
        // Puts the new menu first, so the stored list runs from newest created to oldest.
        store.update { listOf(menu) + it }
        return menu
    }

    suspend fun update(id: String, name: String, description: String, plannedDate: String?) {
        edit(id) { it.copy(name = name.trim(), description = description.trim(), plannedDate = plannedDate) }
    }

    suspend fun setPlannedDate(id: String, plannedDate: String?) {
        edit(id) { it.copy(plannedDate = plannedDate) }
    }

    /** Ändert die Personenzahl eines Menüs. */
    suspend fun setPersons(id: String, persons: Int) {
        edit(id) { it.copy(persons = persons) }
    }

    /** Fügt weitere Gerichte am Ende an; sie erhalten neue IDs. */
    suspend fun addDishes(id: String, dishes: List<Dish>) {
        edit(id) { menu ->
            menu.copy(dishes = menu.dishes + dishes.map { it.copy(id = newId()) })
        }
    }

    suspend fun removeDish(id: String, dishId: String) {
        edit(id) { menu -> menu.copy(dishes = menu.dishes.filterNot { it.id == dishId }) }
    }

    suspend fun delete(id: String) {
        // An unknown id matches nothing and leaves the list as it was.
        store.update { it.filterNot { menu -> menu.id == id } }
    }

    /**
     * Sets modified after transform runs, so transform cannot override it. An unknown id leaves
     * every menu unchanged.
     */
    private suspend fun edit(id: String, transform: (Menu) -> Menu) {
        store.update { all ->
            all.map { menu ->
                if (menu.id == id) transform(menu).copy(modified = System.currentTimeMillis()) else menu
            }
        }
    }

    private fun newId(): String = UUID.randomUUID().toString()
}
