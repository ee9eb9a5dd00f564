package com.quadelin.kochbuch.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.quadelin.kochbuch.data.exchange.CookbookArchive
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CookbookRepository(private val context: Context) {

    companion object

    /**
     * Import an archive's recipes into [cookbookId] as new recipes (empty id).
     * Duplicates (same name, ignoring case and surrounding whitespace) are
     * skipped instead of overwritten. A recipe's image file is passed as a file
     * uri where the source supports image upload, otherwise its http image url is kept.
     */
    internal suspend fun addImported(
        cookbookId: String,
        contents: CookbookArchive.Contents,
        onProgress: (done: Int, total: Int) -> Unit,
    ): ImportResult {
        val caps = capabilities(cookbookId)
        val existing = summaries(cookbookId, true).recipes
            .map { it.name.trim().lowercase() }.toMutableSet()
        var imported = 0
        var skipped = 0
        var failed = 0

        onProgress(0, contents.recipes.size)
        contents.recipes.forEachIndexed { i, ar ->
            val key = ar.recipe.name.trim().lowercase()
            if (key in existing) {
                skipped++
            } else {
                val imageRef = when {
                    // A local image file is used only when the source can upload it. Otherwise
                    // only an http(s) url is kept, and any other url is dropped.
                    ar.image != null && caps.supportsImageUpload -> Uri.fromFile(ar.image).toString()
                    ar.recipe.imageUrl?.startsWith("http") == true -> ar.recipe.imageUrl
                    else -> null
                }
                try {
                    save(
                        cookbookId,
                        ar.recipe.copy(id = "", imageUrl = imageRef, sourceLink = null),
                    )
                    // Added only after a successful save, so later same-named recipes in this
                    // archive are skipped, while a failed save doesn't block a later copy.
                    existing += key
                    imported++
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failed++
                }
            }
            // Progress advances once per recipe, including skipped and failed ones, so it always
            // ends at total.
            onProgress(i + 1, contents.recipes.size)
        }
        return ImportResult(
            contents.recipes.size,
            imported,
            skipped,
            failed,
        )
    }

    /** Display name of a content uri, or null if it can't be read or is blank. */
    internal fun fileName(uri: Uri): String? = runCatching {
        context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
        )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()?.takeIf { it.isNotBlank() }

    private suspend fun readImage(url: String, headers: Map<String, String>): ByteArray =
        withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            try {
                conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
        }

    /**
     * Gives an empty string when package info can't be read or has no versionName.
     */
    private fun appVersion(): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }.getOrDefault("")

}
