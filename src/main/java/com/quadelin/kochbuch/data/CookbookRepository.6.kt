package com.quadelin.kochbuch.data

import android.content.Context
import com.quadelin.kochbuch.data.account.AccountRepository
import com.quadelin.kochbuch.data.account.CookbookDto
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.model.SharedMember
import com.quadelin.kochbuch.data.source.nextcloud.NextcloudRecipeSource
import com.quadelin.kochbuch.data.store.CredentialStore
import com.quadelin.kochbuch.data.store.JsonFileStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class CookbookRepository(
    private val context: Context,
    private val httpClient: OkHttpClient,
    private val credentials: CredentialStore,
    private val account: AccountRepository,
) {
    private val store = JsonFileStore<List<CookbookConfig>>(
        file = File(context.filesDir, "cookbooks.json"),
        default = emptyList(),
    )

    /** Server-backed cookbooks hold their data on the server; this is the local list of them. */
    private val serverStore = JsonFileStore<List<CookbookConfig.Server>>(
        file = File(context.filesDir, "online_cookbooks.json"),
        default = emptyList(),
    )

    /** Recipes per server cookbook, kept in memory. */
    private val caches = java.util.concurrent.ConcurrentHashMap<String, RemoteCache>()
    private val cacheMutex = kotlinx.coroutines.sync.Mutex()

    suspend fun unshare(id: String, userId: String) {
        val api = account.api()
        // For a non-server id this throws before any network call.
        val remoteId = serverConfig(id).remoteId
        api.unshareCookbook(remoteId, userId)
        // Best-effort: a failed refresh must not undo the unshare that already succeeded.
        runCatching { refreshServerCookbooks() }
    }

    private suspend fun serverConfig(id: String): CookbookConfig.Server =
        serverStore.load().firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("Not an online cookbook: $id")

    /** Removes all server cookbooks, their in-memory caches and their files from the device. */
    internal suspend fun clearServerData() {
        // The ids are read before the list is emptied because the cache and file cleanup below
        // still needs them.
        val ids = serverStore.load().map { it.id }
        serverStore.update { emptyList() }
        // Cache entries are removed under cacheMutex.
        cacheMutex.withLock { ids.forEach(caches::remove) }
        withContext(Dispatchers.IO) {
            ids.forEach {
                // Each cookbook has its own "server_<id>" directory and a "thumb_cache/<id>"
                // entry, and both are deleted.
                context.getDir("server_$it", Context.MODE_PRIVATE).deleteRecursively()
                File(context.getDir("thumb_cache", Context.MODE_PRIVATE), it).deleteRecursively()
            }
        }
    }

    /**
     * The local id is the remote id prefixed with "srv:" (remote "42" becomes "srv:42"), while
     * remoteId keeps the raw value that API calls need.
     */
    private fun CookbookDto.toConfig(): CookbookConfig.Server =
        CookbookConfig.Server(
            id = "srv:$id",
            name = name,
            remoteId = id,
            accessRole = role,
            ownerName = owner.displayName,
            memberCount = memberCount,
            recipeCount = recipeCount,
            members = members.map { SharedMember(it.user.id, it.user.displayName, it.role) },
        )

    suspend fun addLocal(name: String): CookbookConfig.Local {
        // The name is trimmed, and an empty name is not rejected.
        val config = CookbookConfig.Local(id = newId(), name = name.trim())
        store.update { it + config }
        return config
    }

    suspend fun addNextcloud(
        name: String, serverUrl: String, username: String, password: String,
    ): CookbookConfig.Nextcloud {
        val url = NextcloudRecipeSource.normalizeServerUrl(serverUrl)
        // The username is trimmed but the password is passed through unchanged.
        val source = NextcloudRecipeSource(url, username.trim(), password, httpClient)
        source.testConnection() // surfaces credential/network errors before we persist
        val config = CookbookConfig.Nextcloud(
            id = newId(), name = name.trim(), serverUrl = url, username = username.trim(),
        )
        // The password goes to the credential store under the config id, not into the JSON file.
        // If storing it throws, the config is never listed.
        credentials.put(config.id, password)
        store.update { it + config }
        return config
    }

    companion object
}
