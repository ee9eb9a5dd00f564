/*
 * Keeps all shopping lists in one JSON file through JsonFileStore, exposes them as flows, and
 * changes them only by passing whole-list functions to store.update. Changes to a single list go
 * through edit, which also stamps that list's modified time. Text lines are parsed by
 * IngredientParser into items, and merge folds them into the list's items. New lists go to the
 * front, and copies go right after their source.
 */
package com.quadelin.kochbuch.data.shopping

import android.content.Context
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.data.store.JsonFileStore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer

class ShoppingRepository(context: Context) {
    private val store = JsonFileStore(
        file = File(context.filesDir, "shopping_lists.json"),
        serializer = ListSerializer(ShoppingList.serializer()),
        defaultValue = { emptyList() }
    )

    /**
     * Null emissions from the store are dropped, so collectors only ever see a loaded list of
     * lists.
     */
    val lists: Flow<List<ShoppingList>> = store.data.filterNotNull()
    /**
     * Emits null while no list has the id, for example after that list is deleted.
     */
    fun list(id: String): Flow<ShoppingList?> = lists.map { all -> all.firstOrNull { it.id == id } }
    suspend fun all(): List<ShoppingList> = store.load()

    suspend fun create(name: String): ShoppingList {
        val now = System.currentTimeMillis()
        val list = ShoppingList(id = newId(), name = name.trim(), created = now, modified = now)
        store.update { listOf(list) + it }
        return list
    }

    /** Copies a list under a new name right after the source; its items get new ids. */
    suspend fun copy(id: String, name: String): ShoppingList? {
        val source = store.load().firstOrNull { it.id == id } ?: return null
        val now = System.currentTimeMillis()
        val copied = source.copy(
            id = newId(),
            name = name.trim(),
            created = now,
            modified = now,
            items = source.items.map { it.copy(id = newId()) }
        )
        // The position is looked up again inside update because the contents can change between
        // load and update. If the source is gone by then, at is -1 and the copy goes to index 0.
        store.update { all ->
            val at = all.indexOfFirst { it.id == id }
            all.toMutableList().apply { add(at + 1, copied) }
        }
        return copied
    }

    suspend fun rename(id: String, name: String) = edit(id) { it.copy(name = name.trim()) }

    suspend fun delete(id: String) {
        // An unknown id leaves the lists unchanged.
        store.update { all -> all.filter { it.id != id } }
    }

    suspend fun addRecipe(
        listId: String,
        ref: RecipeRef,
        recipe: Recipe,
        lines: List<String>,
        servings: Int?,
        factor: Double
    ) = edit(listId) { list ->
        val parsed = lines
            .map(IngredientParser::parse)
            .filter { it.name.isNotBlank() || it.amount != null }
        // Lines with a blank name and no amount were dropped just above. Amounts are scaled by
        // factor, so 200 with a factor of 1.5 becomes 300, and a null amount stays null.
        val items = parsed.map { line ->
            ShoppingItem(
                id = newId(),
                name = line.name,
                amount = line.amount?.times(factor),
                amountMax = line.amountMax?.times(factor),
                unit = line.unit,
                recipes = listOf(recipe.name)
            )
        }
        // The recipe entry is appended after the merge, keeping the servings it was added with.
        list.copy(
            items = merge(list.items, items),
            recipes = list.recipes + ShoppingRecipe(ref = ref, name = recipe.name, servings = servings)
        )
    }

    suspend fun addText(listId: String, text: String) = edit(listId) { list ->
        val parsed = IngredientParser.parse(text)
        // Unlike addRecipe, amounts are not scaled and the item carries no recipe name, but it is
        // still merged into matching items.
        list.copy(
            items = merge(
                list.items,
                listOf(
                    ShoppingItem(
                        id = newId(),
                        name = parsed.name,
                        amount = parsed.amount,
                        amountMax = parsed.amountMax,
                        unit = parsed.unit
                    )
                )
            )
        )
    }

    /**
     * The whole stored item is replaced by the one passed in, matched by id. If no item has that
     * id, nothing changes except the list's modified time.
     */
    suspend fun updateItem(listId: String, item: ShoppingItem) = edit(listId) { list ->
        list.copy(items = list.items.map { if (it.id == item.id) item else it })
    }

    /** Replaces an item's text with a freshly parsed one; its recipe refs stay. */
    suspend fun editItemText(listId: String, itemId: String, text: String) = edit(listId) { list ->
        val parsed = IngredientParser.parse(text)
        // No merge happens here, so after the edit the item may share a merge key with another
        // item.
        list.copy(
            items = list.items.map { item ->
                if (item.id != itemId) return@map item
                // Id, checked state, group and recipes carry over unchanged through copy.
                item.copy(
                    name = parsed.name,
                    amount = parsed.amount,
                    amountMax = parsed.amountMax,
                    unit = parsed.unit
                )
            }
        )
    }

    suspend fun setChecked(listId: String, itemId: String, checked: Boolean) = edit(listId) { list ->
        list.copy(items = list.items.map { if (it.id == itemId) it.copy(checked = checked) else it })
    }

    /**
     * The group name is trimmed before it is stored, the same as list names.
     */
    suspend fun setGroup(listId: String, itemIds: Set<String>, group: String) = edit(listId) { list ->
        list.copy(items = list.items.map { if (it.id in itemIds) it.copy(group = group.trim()) else it })
    }

    /**
     * Matching uses the exact stored group, so name is compared untrimmed.
     */
    suspend fun renameGroup(listId: String, name: String, newName: String) = edit(listId) { list ->
        list.copy(items = list.items.map { if (it.group == name) it.copy(group = newName.trim()) else it })
    }

    suspend fun deleteItem(listId: String, itemId: String) = edit(listId) { list ->
        list.copy(items = list.items.filter { it.id != itemId })
    }

    suspend fun removeChecked(listId: String) = edit(listId) { list ->
        list.copy(items = list.items.filterNot { it.checked })
    }

    suspend fun uncheckAll(listId: String) = edit(listId) { list ->
        list.copy(items = list.items.map { it.copy(checked = false) })
    }

    suspend fun clear(listId: String) = edit(listId) { it.copy(items = emptyList(), recipes = emptyList()) }

    /**
     * Only the matching list gets a new modified time. An unknown id leaves every list as it was.
     */
    private suspend fun edit(id: String, transform: (ShoppingList) -> ShoppingList) {
        // When the id matches, the time is read after transform runs and overrides any modified
        // value that transform set.
        store.update { all ->
            all.map { if (it.id == id) transform(it).copy(modified = System.currentTimeMillis()) else it }
        }
    }

    private fun newId() = UUID.randomUUID().toString()

    companion object {
        /** Merges new items into existing ones: an unchecked item with the same merge key gets the amounts summed. */
        fun merge(existing: List<ShoppingItem>, new: List<ShoppingItem>): List<ShoppingItem> {
            // Existing items keep their order. New items that match nothing are appended at the
            // end.
            val result = existing.toMutableList()
            for (item in new) {
                // Checked items never absorb new ones, so an item with the same key as a checked
                // item is added as a separate entry.
                val at = result.indexOfFirst { !it.checked && it.mergeKey == item.mergeKey }
                if (at < 0) {
                    result.add(item)
                    continue
                }
                val old = result[at]
                // Example: old amount 2 with no max, plus new amount 1 with max 3, gives amount 3
                // and max 5, because the missing max falls back to the old amount of 2. Recipe
                // names are kept without duplicates.
                result[at] = old.copy(amount = sum(old.amount, item.amount),
                    amountMax = if (old.amountMax == null && item.amountMax == null) null
                                else sum(old.amountMax ?: old.amount, item.amountMax ?: item.amount),
                    recipes = (old.recipes + item.recipes).distinct())
            }
            return result
        }

        // A missing side counts as zero, so null plus 2 gives 2. Only two nulls give null.
        private fun sum(a: Double?, b: Double?): Double? =
            if (a == null && b == null) null else (a ?: 0.0) + (b ?: 0.0)
    }
}
