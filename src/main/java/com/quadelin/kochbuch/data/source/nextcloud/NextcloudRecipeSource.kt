package com.quadelin.kochbuch.data.source.nextcloud

import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeSummary
import com.quadelin.kochbuch.data.source.HttpJson
import com.quadelin.kochbuch.data.source.RecipeSource
import com.quadelin.kochbuch.data.source.SchemaOrg
import com.quadelin.kochbuch.data.source.SourceException
import com.quadelin.kochbuch.data.source.formatIsoDuration
import com.quadelin.kochbuch.data.source.normalizeUrl
import com.quadelin.kochbuch.data.source.parseDate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Credentials
import okhttp3.OkHttpClient

/**
 * Recipes stored in the Nextcloud "Cookbook" app, driven through its REST API.
 *
 * The API speaks schema.org/Recipe JSON, so this source converts with [SchemaOrg]. Image URLs are
 * synthesized with [imageUrl] for recipes whose record says they have one. Auth is HTTP Basic.
 * Endpoints used:
 *
 *  - `GET    /api/v1/recipes`              — list (id, name, category, keywords, date)
 *  - `GET    /api/v1/recipes/{id}`         — full recipe
 *  - `GET    /api/v1/recipes/{id}/image`   — photo (`size=full|thumb`)
 *  - `POST   /api/v1/recipes`              — create (body = schema.org/Recipe JSON)
 *  - `PUT    /api/v1/recipes/{id}`         — update
 *  - `DELETE /api/v1/recipes/{id}`         — delete
 *  - `POST   /api/v1/import`               — import from a recipe URL
 *  - `GET    /api/version`                 — connection test
 */
class NextcloudRecipeSource(
    serverUrl: String,
    username: String,
    password: String,
    client: OkHttpClient,
) : RecipeSource {

    override val capabilities = RecipeSource.Capabilities(
        canEdit = true,
        supportsImageUpload = false,
        isLocal = false,
    )

    private val apiBase = normalizeServerUrl(serverUrl) + "/index.php/apps/cookbook/api/v1"

    /** The HTTP `Authorization` header value. */
    val authHeader = Credentials.basic(username, password)
    private val http = HttpJson(
        client,
        headers = mapOf(
            "Authorization" to authHeader,
            "OCS-APIRequest" to "true",
        ),
    )

    /**
     * Last JSON object fetched per recipe id. saveRecipe overlays the edited fields onto it, so
     * properties that are not modelled here survive an update.
     */
    private val rawCache = LinkedHashMap<String, JsonObject>()
    /**
     * Guards rawCache, since LinkedHashMap is not safe for concurrent coroutines.
     */
    private val mutex = Mutex()

    override suspend fun listRecipes(): List<RecipeSummary> = listRecipes { _, _ -> }

    override suspend fun listRecipes(onBytes: (Long, Long?) -> Unit): List<RecipeSummary> {
        return http.get("$apiBase/recipes", onBytes).jsonArray.mapNotNull { element ->
            val o = element as? JsonObject ?: return@mapNotNull null
            // List entries without an id under either key are skipped.
            val id = o.string("id") ?: o.string("recipe_id") ?: return@mapNotNull null
            RecipeSummary(
                id = id,
                name = o.string("name").orEmpty(),
                imageUrl = imageUrl(id, thumb = true),
                category = o.string("recipeCategory").orEmpty(),
                keywords = splitKeywords(o["keywords"]),
                dateModified = parseDate(o.string("dateModified")),
            )
        }
    }

    override suspend fun getRecipe(id: String): Recipe {
        val o = http.get("$apiBase/recipes/$id").jsonObject
        mutex.withLock { rawCache[id] = o }
        return o.toRecipe(id)
    }

    override suspend fun saveRecipe(recipe: Recipe): Recipe {
        // A blank id means the recipe has not been stored yet, so it is created with POST.
        val creating = recipe.id.isBlank()
        val base = if (creating) {
            JsonObject(emptyMap())
        } else {
            // Reuses the JSON cached by the last getRecipe. The server is fetched only when this
            // id has no cached entry, so unmodelled properties still survive the update.
            mutex.withLock { rawCache[recipe.id] }
                ?: http.get("$apiBase/recipes/${recipe.id}").jsonObject
        }
        val body = merge(base, recipe)
        val response = if (creating) {
            http.post("$apiBase/recipes", body)
        } else {
            http.put("$apiBase/recipes/${recipe.id}", body)
        }
        // The response carries the saved recipe's id, as a JSON string or inside an object.
        val id = when (response) {
            is JsonPrimitive -> response.contentOrNull
            is JsonObject -> response.string("id")
            else -> null
        }?.takeIf { it.isNotBlank() } ?: recipe.id
        // Re-fetching stores the server's saved JSON in rawCache and recomputes the image URLs, so
        // the next save overlays onto current data.
        return getRecipe(id)
    }

    override suspend fun deleteRecipe(id: String) {
        http.delete("$apiBase/recipes/$id")
        // The cache entry is dropped only after the delete call returns. If it throws, the entry
        // stays.
        mutex.withLock { rawCache.remove(id) }
    }

    override suspend fun importFromUrl(url: String): Recipe {
        val payload = http.post("$apiBase/import", buildJsonObject { put("url", url) })
        // The import endpoint replies with the created recipe id (as a JSON string or object).
        val id = (payload as? JsonObject)?.string("id")
            ?: (payload as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: throw SourceException.Server(200, "Import returned no recipe")
        return getRecipe(id)
    }

    override suspend fun testConnection() {
        // The version endpoint sits one level up, at .../api/version rather than under /v1.
        http.get("${apiBase.removeSuffix("/v1")}/version")
    }

    /** Authenticated image URL for a recipe's full-size or thumbnail photo. */
    fun imageUrl(id: String, thumb: Boolean): String =
        "$apiBase/recipes/$id/image?size=${if (thumb) "thumb" else "full"}"

    private fun JsonObject.toRecipe(fallbackId: String): Recipe {
        val id = this.string("id") ?: fallbackId
        // Either a non-blank "image" or a non-blank "imageUrl" counts as having a photo.
        val hasImage = !this.string("image").isNullOrBlank() || !this.string("imageUrl").isNullOrBlank()
        val converted = SchemaOrg.toRecipe(this, id)
        return converted.copy(
            imageUrl = if (hasImage) imageUrl(id, thumb = false) else null,
            thumbnailUrl = if (hasImage) imageUrl(id, thumb = true) else null,
        )
    }

    /**
     * Overlay [r]'s edited fields onto [base] (the recipe's current server JSON), returning the full
     * body for PUT/POST. Fields we model are replaced; every other key of [base] is carried over.
     */
    private fun merge(base: JsonObject, r: Recipe): JsonObject {
        val editedImageUrl = r.imageUrl
        return buildJsonObject {
            // The base keys are copied first so the modelled fields put below overwrite them.
            // Reversing the order would send the stale server values instead of the edits.
            for ((key, value) in base) {
                put(key, value)
            }
            put("name", r.name)
            put("description", r.description)
            put("url", r.sourceUrl)
            put("recipeCategory", r.category)
            // Keywords go out as one comma-joined string, e.g. ["soup", "vegan"] becomes
            // "soup,vegan".
            put("keywords", r.keywords.joinToString(","))
            // A recipe with no servings is sent as yield 1.
            put("recipeYield", r.servings ?: 1)
            // A missing duration is written as an explicit JSON null, which replaces any time
            // carried over from base rather than keeping it.
            put("prepTime", r.prepTimeMinutes?.let { JsonPrimitive(formatIsoDuration(it)) } ?: JsonNull)
            put("cookTime", r.cookTimeMinutes?.let { JsonPrimitive(formatIsoDuration(it)) } ?: JsonNull)
            put("totalTime", r.totalTimeMinutes?.let { JsonPrimitive(formatIsoDuration(it)) } ?: JsonNull)
            put("recipeIngredient", JsonArray(r.ingredients.map(::JsonPrimitive)))
            put("recipeInstructions", JsonArray(r.instructions.map(::JsonPrimitive)))
            put("tool", JsonArray(r.tools.map(::JsonPrimitive)))
            // A blank image URL clears the photo by sending an empty string. A URL under apiBase
            // was built by imageUrl, so the value already copied from base is left as is.
            when {
                editedImageUrl.isNullOrBlank() -> put("image", "")
                editedImageUrl.startsWith(apiBase) -> {} // unchanged server photo — keep carried-over value
                else -> put("image", editedImageUrl)     // a freshly set photo
            }
        }
    }

    private fun JsonObject.string(key: String): String? = with(SchemaOrg) { string(key) }

    private fun splitKeywords(element: JsonElement?): List<String> =
        SchemaOrg.splitKeywords(element)

    companion object {
        /** Cookbook's API lives at `<server>/index.php/apps/cookbook/api/v1`. Accept the app-index
         *  URL too, so it doesn't end up as `…/index.php/index.php/apps/cookbook`. */
        fun normalizeServerUrl(url: String): String = normalizeUrl(url).removeSuffix("/index.php")
    }
}
