package com.quadelin.kochbuch.data

import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.model.CookbookRecipe
import com.quadelin.kochbuch.data.store.appJson
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CookbookRepository {

    private val caches = mutableMapOf<String, RemoteCache>()
    private val cacheMutex = Mutex()

    // Wendet transform unter dem Mutex auf den Cache an und schreibt das Ergebnis als JSON in die Cache-Datei.
    private suspend fun updateCache(cookbookId: String, transform: (RemoteCache) -> RemoteCache) {
        val current = cache(cookbookId)
        cacheMutex.withLock {
            // Prefers the map entry over current, because another update may have landed while
            // this call waited for the mutex; current is only the fallback when no entry exists
            // yet.
            val next = transform(caches[cookbookId] ?: current)
            caches[cookbookId] = next
            // The file is written while still holding the lock, so the writes reach disk in the
            // same order as the in-memory updates.
            withContext(Dispatchers.IO) {
                val file = cacheFile(cookbookId)
                // Creates missing directories before the first write.
                file.parentFile?.mkdirs()
                file.writeText(appJson.encodeToString(RemoteCache.serializer(), next))
            }
        }
    }

    private fun newId(): String = UUID.randomUUID().toString()

    companion object

    data class ExportResult(
        val recipes: Int,
        val failed: Int,
        val withoutImage: Int,
    )

    data class ImportResult(
        val found: Int,
        val imported: Int,
        val skipped: Int,
        val failed: Int,
    )

    data class LoadProgress(
        val cookbook: CookbookConfig,
        val received: Long = 0,          // bisher empfangen
        val total: Long? = null,         // Gesamtmenge, falls bekannt
        val done: Boolean = false,
    )

    data class MultiResult(
        val recipes: List<CookbookRecipe>,
        val errors: List<Pair<CookbookConfig, Throwable>>,
        /** true, wenn aus dem Cache geladen. */
        val fromCache: Boolean = false,
    )
}
