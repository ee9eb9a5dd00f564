/*
 * Keeps the seasonal-ingredient list as JSON in app storage and builds default entries from a
 * bundled calendar asset, named in German or English. Reads go through the ingredients flow, which
 * skips null emissions, or through all(). Every write hands a transform of the whole list to
 * store.update. resetToDefaults reloads the asset and keeps pantry picks only for ids that are in
 * it.
 */
package com.quadelin.kochbuch.data.seasonal

import android.content.Context
import com.quadelin.kochbuch.data.model.IngredientCategory
import com.quadelin.kochbuch.data.model.SeasonalIngredient
import com.quadelin.kochbuch.data.store.JsonFileStore
import com.quadelin.kochbuch.data.store.appJson
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlin.text.Charsets

/** The seasonal-ingredient list, stored locally together with the user's `inPantry` selection. */
class SeasonalRepository(private val context: Context) {

    private val store = JsonFileStore(
        file = File(context.filesDir, "seasonal.json"),
        serializer = ListSerializer(SeasonalIngredient.serializer()),
        defaultValue = { loadDefaults() },
    )

    val ingredients: Flow<List<SeasonalIngredient>> = store.data.filterNotNull()

    suspend fun all(): List<SeasonalIngredient> = store.load()

    /** Saves an entry; a blank `id` means a new entry, which gets a generated id. */
    suspend fun upsert(item: SeasonalIngredient) {
        // A blank id becomes "custom_" plus a random UUID. A non-blank id is kept as given, so an
        // id not yet stored is appended rather than rejected.
        val stored = if (item.id.isBlank()) item.copy(id = "custom_" + UUID.randomUUID()) else item
        store.update { list ->
            if (list.any { it.id == stored.id }) {
                list.map { if (it.id == stored.id) stored else it }
            } else {
                list + stored
            }
        }
    }

    suspend fun delete(id: String) {
        store.update { list -> list.filterNot { it.id == id } }
    }

    /**
     * An unknown id leaves the list unchanged; only inPantry is copied on the match.
     */
    suspend fun setPantry(id: String, inPantry: Boolean) {
        store.update { list ->
            list.map { if (it.id == id) it.copy(inPantry = inPantry) else it }
        }
    }

    /**
     * Replaces the stored list with the integrated defaults; the pantry picks of entries
     * whose ids are in the defaults survive.
     */
    suspend fun resetToDefaults() {
        // Picks are read before the reset, so custom entries and their picks are dropped.
        val currentPicks = store.load().filter { it.inPantry }.map { it.id }.toSet()
        // Asset reading blocks, so it runs on the IO dispatcher.
        val defaults = withContext(Dispatchers.IO) { loadDefaults() }
        store.update {
            defaults.map { it.copy(inPantry = it.id in currentPicks) }
        }
    }

    /** The integrated seasonal calendar in the device language, sorted by name. */
    private fun loadDefaults(): List<SeasonalIngredient> {
        // Any language other than German gets English names.
        val german = Locale.getDefault().language == "de"
        val raw = context.assets.open("seasonal_calendar.json")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        val entries = appJson.decodeFromString(ListSerializer(SeedEntry.serializer()), raw)
        // The sort key is lower-cased with Locale.ROOT, so case mapping does not follow the device
        // locale.
        return entries.map { entry ->
            val name = if (german) entry.de else entry.en
            // For en "Pumpkin", de "Kürbis" and aliases ["pumpkin"], English gives ["Kürbis"]:
            // distinct keeps both, and the case-insensitive filter drops "pumpkin".
            val altNames = listOf(if (german) entry.en else entry.de)
                .plus(entry.aliases)
                .distinct()
                .filterNot { it.equals(name, ignoreCase = true) }
            SeasonalIngredient(
                id = entry.id,
                name = name,
                category = entry.category,
                aliases = altNames,
                seasonMonths = entry.season.toSet(),
                storageMonths = entry.storage.toSet(),
            )
        }.sortedBy { it.name.lowercase(Locale.ROOT) }
    }

    /** On-disk schema of the bundled `seasonal_calendar.json`. */
    @Serializable
    private data class SeedEntry(
        val id: String,
        val de: String,
        val en: String,
        val category: IngredientCategory,
        val season: List<Int>,
        val storage: List<Int> = emptyList(),
        val aliases: List<String> = emptyList(),
    )
}
