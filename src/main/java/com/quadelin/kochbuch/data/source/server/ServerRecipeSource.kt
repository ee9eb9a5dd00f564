package com.quadelin.kochbuch.data.source.server

import android.content.Context
import android.net.Uri
import com.quadelin.kochbuch.data.account.ServerApi
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeSummary
import com.quadelin.kochbuch.data.source.RecipeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Recipe source backed by a remote server library, accessed through [ServerApi].
 */
class ServerRecipeSource(
    private val context: Context,
    private val api: ServerApi,
    /** The remote library id passed with every API call. */
    private val remoteId: String,
    canEdit: Boolean,
) : RecipeSource {

    override val capabilities = RecipeSource.Capabilities(
        canEdit,
        true,
        false,
    )

    override suspend fun listRecipes(): List<RecipeSummary> = api.recipes(remoteId)

    override suspend fun listRecipes(onBytes: (Long, Long?) -> Unit): List<RecipeSummary> =
        api.recipes(remoteId, onBytes)

    override suspend fun getRecipe(id: String): Recipe = api.recipe(remoteId, id)

    override suspend fun saveRecipe(recipe: Recipe): Recipe {
        // A pending local image URI is not sent with the recipe: the image field falls back to the
        // thumbnail, and the picked image is uploaded separately once the recipe has been saved.
        val pendingImage =
            recipe.imageUrl?.takeIf { it.startsWith("content://") || it.startsWith("file://") }
        val payload = recipe.takeIf { pendingImage == null } ?: recipe.copy(imageUrl = recipe.thumbnailUrl)

        // A blank id means the recipe has never been saved, so it is created. The returned id is
        // the one the image upload must use.
        val saved = if (recipe.id.isBlank()) api.createRecipe(remoteId, payload) else api.updateRecipe(remoteId, payload)
        if (pendingImage == null) return saved

        // Read the picked photo here (off the main thread) and push bytes — never a local URI.
        val (bytes, mime) = withContext(Dispatchers.IO) { readImage(Uri.parse(pendingImage)) } ?: return saved
        // The upload's result replaces the saved recipe as the return value.
        return api.uploadImage(remoteId, saved.id, bytes, mime)
    }

    override suspend fun deleteRecipe(id: String) {
        api.deleteRecipe(remoteId, id)
    }

    override suspend fun testConnection() {
        api.recipes(remoteId) // succeeds only if the recipe list can be fetched
    }

    /** The API's `Authorization` header value. */
    val authHeader: String? get() = api.authHeader

    override suspend fun importFromUrl(url: String): Recipe? {
        return super.importFromUrl(url)
    }

    /** Reads the picked image's bytes and MIME type via the content resolver. */
    private fun readImage(uri: Uri): Pair<ByteArray, String>? {
        // The resolver's type wins. Otherwise the extension decides, case-insensitively:
        // "photo.PNG" gives image/png, and a missing or unknown extension falls back to
        // image/jpeg.
        val mime = context.contentResolver.getType(uri)
            ?: when (uri.lastPathSegment?.substringAfterLast('.')?.lowercase()) {
                "png" -> "image/png"
                "webp" -> "image/webp"
                else -> "image/jpeg"
            }
        // Returns null when the stream cannot be opened, and the recipe is then kept as saved,
        // without the picked image. The whole file is read into memory.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        return bytes to mime
    }
}
