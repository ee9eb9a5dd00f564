package com.quadelin.kochbuch.data

import android.content.Context
import android.net.Uri
import com.quadelin.kochbuch.data.exchange.CookbookArchive
import com.quadelin.kochbuch.data.model.RecipeRef
import java.io.IOException
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CookbookRepository(
    private val context: Context,
) {
    /**
     * Writes [cookbookId] into the archive at [target]: one entry per recipe, the cover image
     * embedded when it can be read. [onProgress] gets the number of recipes done and the total.
     */
    suspend fun export(
        cookbookId: String,
        target: Uri,
        onProgress: (done: Int, total: Int) -> Unit,
    ): ExportResult {
        // An unknown cookbook fails before the target is opened, leaving it untouched.
        val config = cookbook(cookbookId) ?: throw IllegalArgumentException("Unknown cookbook $cookbookId")
        val summary = summaries(cookbookId, true).recipes
        val headers = imageHeaders(cookbookId)

        val manifest = CookbookArchive.Manifest(
            cookbook = config.name,
            exported = Instant.now().toString(),
            app = appVersion(),
        )

        var embedded = 0
        var missing = 0
        var noCoverImage = 0

        onProgress(0, summary.size)

        withContext(Dispatchers.IO) {
            // "wt" truncates, so an older, longer file at the target leaves no trailing bytes.
            val out = context.contentResolver.openOutputStream(target, "wt")
                ?: throw IOException("Can't write $target")
            out.use { stream ->
                CookbookArchive.Writer(stream, manifest).use { writer ->
                    summary.forEachIndexed { i, s ->
                        val recipe = try {
                            recipe(RecipeRef(cookbookId, s.id))
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so a cancelled export stops instead of
                            // counting every remaining recipe as missing; any other failure only
                            // counts that recipe as missing.
                            throw e
                        } catch (e: Exception) {
                            null
                        }
                        if (recipe == null) {
                            missing++
                        } else {
                            val image = recipe.imageUrl?.let { readImage(it, headers) }
                            // The recipe is still written; only its cover is absent.
                            if (recipe.imageUrl != null && image == null) noCoverImage++
                            // The URL is only kept when it can be fetched without extra headers.
                            writer.add(
                                recipe,
                                image,
                                recipe.imageUrl
                                    ?.takeIf { it.startsWith("http") && headers.isEmpty() },
                            )
                            embedded++
                        }
                        // This runs on the IO dispatcher, unlike the first progress call.
                        onProgress(i + 1, summary.size)
                    }
                }
            }
        }
        // embedded + missing always equals the recipe count.
        return ExportResult(embedded, missing, noCoverImage)
    }
}
