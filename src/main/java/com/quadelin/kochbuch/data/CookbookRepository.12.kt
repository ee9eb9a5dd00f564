package com.quadelin.kochbuch.data

import android.content.Context
import android.net.Uri
import com.quadelin.kochbuch.data.exchange.CookbookArchive
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.source.SourceException
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part of the CookbookRepository class: the import entry points and the
// helper that unpacks an archive into a temporary folder, runs a block on it and cleans up.
// Members used here, declared elsewhere in the class:
//   suspend fun capabilities(cookbookId: String): RecipeSource.Capabilities
//   suspend fun addImported(cookbookId: String, contents: CookbookArchive.Contents, onProgress: (Int, Int) -> Unit): ImportResult
class CookbookRepository(private val context: Context) {
    private suspend fun <T> withImportFile(source: Uri, block: suspend (CookbookArchive.Contents) -> T): T {
        // A random folder name keeps imports running at the same time from sharing or deleting
        // each other's files.
        val dir = File(context.cacheDir, "import-${UUID.randomUUID()}")
        try {
            val contents = withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(source).use { input ->
                    if (input == null) throw IOException("Can't read $source")
                    CookbookArchive.read(input, dir)
                }
            }
            // The block runs before the finally deletes dir, so it can still use files unpacked
            // there.
            return block(contents)
        } finally {
            // Cleanup runs whether reading or the block returns or throws.
            withContext(Dispatchers.IO) {
                dir.deleteRecursively()
            }
        }
    }

    /**
     * @param online Is the target cookbook the online or the local one?
     */
    suspend fun importAsNew(
        online: Boolean,
        name: String,
        source: Uri,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }
    ): Pair<CookbookConfig, ImportResult> = withImportFile(source) { contents ->
        val book = addCookbook(online, name)
        // The cookbook is created first because addImported needs its id.
        book to addImported(book.id, contents, onProgress)
    }

    suspend fun import(
        cookbookId: String,
        source: Uri,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }
    ): ImportResult {
        // The edit check runs before anything is unpacked, so a read-only cookbook fails without
        // reading the archive.
        if (!capabilities(cookbookId).canEdit) throw SourceException.ReadOnly()
        return withImportFile(source) { contents ->
            addImported(cookbookId, contents, onProgress)
        }
    }
}
