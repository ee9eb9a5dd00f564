/*
 * Stores recipes on the device as one JSON file per recipe id, keeps imported pictures beside
 * them, and answers the RecipeSource calls from an in-memory map. Every public operation holds the
 * mutex while it touches the map or the files. The map is filled from disk on first use. Saving
 * assigns an id and timestamps, copies the picture into the image folder when needed, writes the
 * file, then updates the map.
 */
package com.quadelin.kochbuch.data.source.local

import android.content.Context
import android.net.Uri
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeSummary
import com.quadelin.kochbuch.data.source.RecipeSource
import com.quadelin.kochbuch.data.source.SourceException
import com.quadelin.kochbuch.data.store.appJson
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Die lokale App-Ablage: eine JSON-Datei je Rezept in `recipes/`,
 * Bilder in `images/`.
 */
class LocalRecipeSource(
    private val context: Context,
    /** Die App-Ablage. */
    val directory: File,
) : RecipeSource {

    override val capabilities = RecipeSource.Capabilities(true, true, true)

    private val recipesDir = File(directory, "recipes")
    private val imagesDir = File(directory, "images")
    private val mutex = Mutex()
    /**
     * Stays null until all() first loads it. deleteAll() sets it back to null so the next call
     * reads the disk again.
     */
    private var cache: MutableMap<String, Recipe>? = null

    /**
     * Callers must hold the mutex. Files that fail to decode are skipped silently. If two files
     * carry the same id, the one listed later wins.
     */
    private suspend fun all(): MutableMap<String, Recipe> =
        cache ?: withContext(Dispatchers.IO) {
            recipesDir.mkdirs()
            recipesDir.listFiles { f -> f.extension == "json" }.orEmpty()
                .mapNotNull { file ->
                    runCatching { appJson.decodeFromString<Recipe>(file.readText()) }.getOrNull()
                }
                .associateByTo(LinkedHashMap()) { it.id }
        }.also { cache = it }

    override suspend fun listRecipes(): List<RecipeSummary> = mutex.withLock {
        all()
            .values
            .map { it.toSummary() }
    }

    /** Vollständiger Datenbestand als Snapshot. */
    suspend fun allRecipes(): List<Recipe> = mutex.withLock { all().values.toList() }

    override suspend fun getRecipe(id: String): Recipe = mutex.withLock {
        all()[id] ?: throw SourceException.NotFound(id)
    }

    override suspend fun saveRecipe(recipe: Recipe): Recipe = mutex.withLock {
        val now = System.currentTimeMillis()
        // A blank id marks a new recipe, which gets a random UUID here.
        val id = recipe.id.ifBlank { UUID.randomUUID().toString() }
        val existing = all()[id]
        // Bild übernehmen bzw. ersetzen.
        val image = withContext(Dispatchers.IO) {
            importImage(id, recipe.imageUrl, existing?.imageUrl)
        }
        val stored = recipe.copy(
            id = id,
            imageUrl = image,
            dateCreated = existing?.dateCreated ?: recipe.dateCreated ?: now,
            dateModified = now,
        )
        withContext(Dispatchers.IO) {
            recipesDir.mkdirs()
            val target = File(recipesDir, "$id.json")
            val tmp = File(recipesDir, "$id.json.tmp")
            tmp.writeText(appJson.encodeToString(Recipe.serializer(), stored))   // atomar schreiben
            tmp.renameTo(target)
        }
        // The map is updated only after the file write, so it reflects what was written.
        all()[id] = stored
        stored
    }

    override suspend fun deleteRecipe(id: String): Unit = mutex.withLock {
        withContext(Dispatchers.IO) {
            File(recipesDir, "$id.json").delete()
            // Matches the "$id-<millis>.jpg" names that importImage creates.
            imagesDir.listFiles { f -> f.name.startsWith("$id.") || f.name.startsWith("$id-") }
                ?.forEach { it.delete() }
        }
        all().remove(id)
    }

    override suspend fun testConnection() = Unit

    /**
     * Kopiert content://- und fremde file://-Bilder nach `images/` und gibt
     * die neue URL zurück; andere URLs werden unverändert übernommen.
     */
    private fun importImage(id: String, url: String?, previousUrl: String?): String? {
        if (url.isNullOrBlank()) {
            deleteOwnedImage(previousUrl)
            return null
        }
        // Nur Bilder direkt in images/ gelten als unsere eigenen.
        val ownedByUs = url.startsWith("file://") &&
            Uri.parse(url).path?.let { File(it).parentFile } == imagesDir
        if (!url.startsWith("content://") && !(url.startsWith("file://") && !ownedByUs)) {
            // URL unverändert übernehmen.
            if (url != previousUrl) deleteOwnedImage(previousUrl)
            return url
        }
        imagesDir.mkdirs()
        // The timestamp keeps the new file's name distinct from the previous image, which is
        // deleted only after the copy succeeds.
        val target = File(imagesDir, "$id-${System.currentTimeMillis()}.jpg")
        val input = context.contentResolver.openInputStream(Uri.parse(url))
        // Ohne lesbaren Stream das bisherige Bild behalten.
        if (input == null) return previousUrl
        input.use { source -> FileOutputStream(target).use { source.copyTo(it) } }
        deleteOwnedImage(previousUrl)
        return Uri.fromFile(target).toString()
    }

    /** Löscht ein Bild nur, wenn es uns gehört (content-URLs bleiben beim Nutzer). */
    private fun deleteOwnedImage(url: String?) {
        val path = url?.takeIf { it.startsWith("file://") }?.let { Uri.parse(it).path } ?: return
        val file = File(path)
        // Files outside images/ are never deleted, even when they are local.
        if (file.parentFile == imagesDir) file.delete()
    }

    /** Löscht die gesamte Ablage und leert den Cache. */
    suspend fun deleteAll() = mutex.withLock {
        withContext(Dispatchers.IO) { directory.deleteRecursively() }
        // With the directory gone, the next all() recreates recipes/ and starts with an empty map.
        cache = null
    }
}
