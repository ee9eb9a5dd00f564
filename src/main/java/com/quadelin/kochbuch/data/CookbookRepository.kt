package com.quadelin.kochbuch.data

import com.quadelin.kochbuch.data.account.LiveSocket
import com.quadelin.kochbuch.data.account.ServerApi
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.store.JsonFileStore
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive

class CookbookRepository(
    private val localStore: CookbookStore,
    private val linkedStore: LinkedCookbookStore,
    private val serverStore: JsonFileStore<List<CookbookConfig.Server>>,
    private val sessionStore: SessionStore,
    @PublishedApi internal val api: ServerApi,
    private val live: LiveSocket,
    private val defaultServers: List<DefaultServer>,
    private val defaultsStore: DefaultServerStore,
) {
    private val _changes = MutableSharedFlow<String?>()

    /** Ids of server cookbooks whose content changed. */
    val changes: Flow<String?> = _changes

    /**
     * Whether the live connection for the session with [sessionId] is up. While it runs, a
     * "cookbooks" message reloads the server cookbooks and reports the changed ones on [changes].
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun liveOverview(sessionId: String): Flow<Boolean> =
        sessionStore.load(sessionId)
            .map { session -> session?.token }
            .flatMapLatest {
                // Each token emitted for the session cancels this whole block, closing the
                // previous connection and its reload loop before a new one starts.
                channelFlow {
                    // Starts false, so collectors see "not connected" until the flag is set.
                    val liveFlag = MutableStateFlow(false)
                    // Reload requests arriving during a refresh collapse into one.
                    val reload = Channel<Unit>(Channel.CONFLATED)
                    // The returned flow is exactly this flag's values, forwarded from a child
                    // coroutine.
                    launch { liveFlag.collect { send(it) } }
                    launch {
                        for (signal in reload) {
                            // Snapshot taken per refresh, so only differences caused by this
                            // refresh are reported.
                            val before = serverStore.load()
                            // A failing refresh is swallowed so the loop keeps serving later
                            // reload signals; the comparison still runs on whatever the store
                            // holds.
                            runCatching { refreshServerCookbooks() }
                            val after = serverStore.load()
                            // Report servers that are new or differ from before the refresh.
                            (after - before.toSet()).forEach { server -> _changes.tryEmit(server.id) }
                        }
                    }
                    live.run({ it.cookbooksLiveUrl() }, liveFlag) { msg ->
                        if (msg["type"]?.jsonPrimitive?.content == "cookbooks") reload.trySend(Unit)
                        false
                    }
                }
            }
}
