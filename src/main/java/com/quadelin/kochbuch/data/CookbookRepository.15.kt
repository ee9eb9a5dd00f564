package com.quadelin.kochbuch.data

import android.content.Context
import com.quadelin.kochbuch.data.account.AccountRepository
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.source.RecipeSource
import com.quadelin.kochbuch.data.source.local.LocalRecipeSource
import com.quadelin.kochbuch.data.source.nextcloud.NextcloudRecipeSource
import com.quadelin.kochbuch.data.source.server.ServerRecipeSource
import com.quadelin.kochbuch.data.store.CredentialStore
import com.quadelin.kochbuch.data.store.appJson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class CookbookRepository(private val context: Context) {

    private val credentials = CredentialStore(context)
    private val account = AccountRepository(context)

    private val cacheMutex = Mutex()
    private val caches = HashMap<String, RemoteCache>()

    private val httpClient = OkHttpClient()

    /**
     * Auth headers for image URLs belonging to [cookbookId]. Cookbooks without
     * their own auth, or whose source can't be resolved, return nothing.
     */
    suspend fun imageHeaders(cookbookId: String): Map<String, String> {
        // Any failure while resolving the source, including an unknown id, is swallowed here so
        // that image requests go out without headers instead of failing.
        val source = runCatching { source(cookbookId) }.getOrNull()
        return when (source) {
            is NextcloudRecipeSource -> mapOf("Authorization" to source.authHeader)
            is ServerRecipeSource -> buildMap { source.authHeader?.let { put("Authorization", it) } }
            else -> emptyMap()
        }
    }

    private val sourcesMutex = Mutex()
    private val sources = HashMap<String, RecipeSource>()

    private suspend fun source(cookbookId: String): RecipeSource = sourcesMutex.withLock {
        // Sources are built once per id under the lock, so concurrent callers share one instance
        // and a password read during construction stays with it.
        sources[cookbookId]?.let { return@withLock it }
        val config = allCookbooks().firstOrNull { it.id == cookbookId }
            ?: throw IllegalArgumentException("Unknown cookbook $cookbookId")
        val source = when (config) {
            is CookbookConfig.Local -> LocalRecipeSource(
                context = context,
                rootDir = File(context.filesDir, "cookbooks/${config.id}"),
            )
            is CookbookConfig.Nextcloud -> NextcloudRecipeSource(
                serverUrl = config.serverUrl,
                username = config.username,
                password = credentials.get(config.id).orEmpty(),
                client = httpClient,
            )
            is CookbookConfig.Server -> ServerRecipeSource(
                context = context,
                api = account.api(),
                remoteId = config.remoteId,
                writable = config.canEdit,
            )
        }
        sources[cookbookId] = source
        source
    }

    private fun cacheFile(cookbookId: String) = File(context.filesDir, "cache/$cookbookId.json")

    private suspend fun cache(cookbookId: String): RemoteCache = cacheMutex.withLock {
        caches[cookbookId]?.let { return@withLock it }
        // A missing or undecodable cache file yields an empty RemoteCache, so a corrupt file is
        // not an error.
        val loaded = withContext(Dispatchers.IO) {
            cacheFile(cookbookId).takeIf { it.exists() }
                ?.let { runCatching { appJson.decodeFromString(RemoteCache.serializer(), it.readText()) }.getOrNull() }
                ?: RemoteCache()
        }
        // The result is kept under the lock, so the file is read only once while this entry stays
        // in the map.
        caches[cookbookId] = loaded
        loaded
    }

    companion object

}
