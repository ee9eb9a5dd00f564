package com.quadelin.kochbuch.data

import android.content.Context
import android.net.Uri
import com.quadelin.kochbuch.data.importer.RecipeImporter
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.data.source.SourceException
import com.quadelin.kochbuch.data.source.normalizeUrl
import com.quadelin.kochbuch.data.store.JsonFileStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import okhttp3.Request

class CookbookRepository(
    private val context: Context,
    private val serverStore: JsonFileStore<List<CookbookConfig.Server>>,
) {
    private val importer = RecipeImporter()

    /** Emits the id of a cookbook after it was changed. */
    private val _changes = MutableSharedFlow<String>(extraBufferCapacity = 16)

    suspend fun delete(ref: RecipeRef) {
        source(ref.cookbookId).deleteRecipe(ref.recipeId)
        val local = source(ref.cookbookId).capabilities.isLocal
        // Local sources keep no cache, so only remote cookbooks need their cached summaries and
        // recipes trimmed.
        if (!local) {
            updateCache(ref.cookbookId) { cache ->
                cache.copy(
                    summaries = cache.summaries?.filter { it.id != ref.recipeId },
                    recipes = cache.recipes - ref.recipeId,
                )
            }
        }
        adjustServerCount(ref.cookbookId, -1)
        // tryEmit never suspends; with 16 spare buffer slots an emission can still be lost if
        // subscribers fall behind.
        _changes.tryEmit(ref.cookbookId)
    }

    private suspend fun adjustServerCount(cookbookId: String, delta: Int) {
        // Only cookbooks with the server prefix keep a stored recipe count.
        if (!cookbookId.startsWith(SRV_PREFIX)) return
        serverStore.update { list ->
            list.map {
                if (it.id == cookbookId) {
                    // Clamped at zero, so a count of 0 with delta -1 stays 0.
                    it.copy(recipeCount = maxOf(0, it.recipeCount + delta))
                } else {
                    it
                }
            }
        }
    }

    // Import & copy


    /** Imports a recipe from the web into the target cookbook. */
    @Throws(SourceException.NoRecipeFound::class)
    suspend fun importFromUrl(cookbookId: String, url: String): Recipe {
        val normalized = normalizeUrl(url, false)
        val target = source(cookbookId)
        // A source that imports natively creates the recipe itself.
        val direct = target.importFromUrl(normalized)
        // A null result means the target has no native import, so the generic importer parses the
        // page and the recipe is saved normally.
        if (direct == null) {
            val imported = importer.import_(normalized)
            return save(cookbookId, imported)
        }
        if (target.capabilities.isLocal) {
            _changes.tryEmit(cookbookId)
        } else {
            // Removing any summary with the same id before appending keeps one entry per recipe; a
            // null summaries list stays null.
            updateCache(cookbookId) { cache ->
                cache.copy(
                    summaries = cache.summaries
                        ?.filter { it.id != direct.id }
                        ?.plus(direct.toSummary()),
                    recipes = cache.recipes + (direct.id to direct),
                )
            }
            _changes.tryEmit(cookbookId)
        }
        return direct
    }

    /** Copies a recipe into another cookbook under a new id. */
    suspend fun copy(ref: RecipeRef, targetCookbookId: String): Recipe {
        val original = recipe(ref)
        val targetCaps = source(targetCookbookId).capabilities
        val authHeaders = imageHeaders(ref.cookbookId)
        // Carry the image along when the target supports it.
        val imageUrl = original.imageUrl?.let { url ->
            when {
                // Cross-cookbook image needs a download + upload round-trip.
                authHeaders.isNotEmpty() && targetCaps.supportsImageUpload ->
                    downloadImage(url, authHeaders)
                authHeaders.isNotEmpty() || url.startsWith("file://") && !targetCaps.supportsImageUpload ->
                    null
                else -> url
            }
        }
        val copy = original.copy(id = "", imageUrl = imageUrl, slug = null, updatedAt = null)
        return save(targetCookbookId, copy)
    }

    private suspend fun downloadImage(url: String, headers: Map<String, String>): String? =
        withContext(Dispatchers.IO) {
            // Any network or file error yields null, so the copy goes ahead without an image.
            runCatching {
                val request = Request.Builder().url(url).apply {
                    headers.forEach { (name, value) -> header(name, value) }
                }.build()
                // use closes the response even on the early null returns.
                HttpClients.shared.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@runCatching null
                    val bytes = response.body?.bytes() ?: return@runCatching null
                    val file = File(context.cacheDir, "import-${System.currentTimeMillis()}.jpg")
                    file.writeBytes(bytes)
                    Uri.fromFile(file).toString()
                }
            }.getOrNull()
        }

    companion object {
        const val SRV_PREFIX = "srv:"

    }
}
