package com.quadelin.kochbuch.data

import android.content.Context
import com.quadelin.kochbuch.data.account.AccountRepository
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.source.RecipeSource
import com.quadelin.kochbuch.data.source.local.LocalRecipeSource
import com.quadelin.kochbuch.data.store.CredentialStore
import com.quadelin.kochbuch.data.store.JsonFileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

class CookbookRepository(
    context: Context,
    private val credentials: CredentialStore,
    private val account: AccountRepository,
) {
    private val store = JsonFileStore(
        context.filesDir,
        "cookbooks.json",
        ListSerializer(CookbookConfig.serializer()),
    ) { emptyList() }

    private val serverStore = JsonFileStore(
        context.filesDir,
        "server_cookbooks.json",
        ListSerializer(CookbookConfig.Server.serializer()),
    ) { emptyList() }

    private val sources = mutableMapOf<String, RecipeSource>()
    private val sourcesMutex = Mutex()

    private val caches = mutableMapOf<String, RemoteCache>()
    private val cacheMutex = Mutex()

    private val _changes = MutableSharedFlow<String>(extraBufferCapacity = 8)

    suspend fun rename(id: String, name: String) {
        if (id.startsWith("srv:")) {
            // Server cookbooks are stored on the backend, not in the local store.
            val api = account.api()
            // The backend rename runs first, so if it throws, the stored server entry keeps its
            // old name.
            api.renameCookbook(serverConfig(id).remoteId, name.trim())
            serverStore.update { list ->
                list.map { if (it.id == id) it.copy(name = name.trim()) else it }
            }
            return
        }
        store.update { list ->
            list.map {
                when (it) {
                    is CookbookConfig.Local -> if (it.id == id) it.copy(name = name.trim()) else it
                    is CookbookConfig.Nextcloud ->
                        if (it.id == id) it.copy(name = name.trim()) else it
                    is CookbookConfig.Server -> it
                }
            }
        }
    }

    suspend fun move(id: String, delta: Int) {
        store.update { list ->
            val index = list.indexOfFirst { it.id == id }
            // An unknown id leaves the list as it is.
            if (index < 0) return@update list
            val type = list[index].type
            var target = index + delta
            // Skips entries of other types, so a cookbook swaps only with the nearest one of its
            // own type. For example, with [L1, N1, L2], moving L1 by +1 gives [L2, N1, L1].
            while (target in list.indices && list[target].type != type) target += delta
            // If there is no same-type neighbour in that direction, the order stays unchanged.
            if (target !in list.indices) return@update list
            list.toMutableList().also {
                val tmp = it[index]
                it[index] = it[target]
                it[target] = tmp
            }
        }
    }

    suspend fun remove(id: String) {
        if (id.startsWith("srv:")) {
            account.api().deleteCookbook(serverConfig(id).remoteId)
            serverStore.update { list -> list.filter { it.id != id } }
        } else {
            val source = source(id)
            // Local recipe data is deleted before its config entry and credentials are removed.
            if (source is LocalRecipeSource) source.deleteAll()
            store.update { list -> list.filter { it.id != id } }
            credentials.remove(id)
        }
        sourcesMutex.withLock { sources.remove(id) }
        cacheMutex.withLock { caches.remove(id) }
        withContext(Dispatchers.IO) { cacheFile(id).delete() }
        // tryEmit never suspends. If subscribers exist and all 8 buffer slots are full, the change
        // event is dropped.
        _changes.tryEmit(id)
    }

    suspend fun capabilities(cookbookId: String): RecipeSource.Capabilities =
        source(cookbookId).capabilities
}
