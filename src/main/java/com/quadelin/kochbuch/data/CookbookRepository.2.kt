package com.quadelin.kochbuch.data

import android.content.Context
import com.quadelin.kochbuch.data.account.AccountRepository
import com.quadelin.kochbuch.data.account.LiveSocket
import com.quadelin.kochbuch.data.importer.RecipeImporter
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.source.RecipeSource
import com.quadelin.kochbuch.data.store.CredentialStore
import com.quadelin.kochbuch.data.store.JsonFileStore
import com.quadelin.kochbuch.data.store.LenientListSerializer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient

/**
 * Merges local cookbooks with server-hosted ones, which are exposed only while signed in.
 */
class CookbookRepository(
    private val context: Context,
    private val httpClient: OkHttpClient,
    private val credentials: CredentialStore,
    private val account: AccountRepository,
    scope: CoroutineScope,
) {
    private val importer = RecipeImporter(httpClient)
    private val live = LiveSocket(httpClient, account)

    private val store = JsonFileStore(
        file = File(context.filesDir, "cookbooks.json"),
        serializer = LenientListSerializer(CookbookConfig.serializer()),
        defaultValue = { emptyList() },
    )

    /** Server-hosted cookbooks, kept apart from the local store. */
    private val serverStore = JsonFileStore(
        file = File(context.filesDir, "server_cookbooks.json"),
        serializer = LenientListSerializer(CookbookConfig.Server.serializer()),
        defaultValue = { emptyList() },
    )

    /** Local cookbooks plus the server-synced ones (empty while signed out). */
    val cookbooks: Flow<List<CookbookConfig>> = combine(
        store.data.filterNotNull(),
        serverStore.data.filterNotNull(),
        account.session,
    ) { local, server, session -> if (session != null) local + server else local }

    init {
        scope.launch {
            // Both loads finish before the session collector starts, so a first token sees
            // persisted server cookbooks.
            account.load()
            serverStore.load()
            // Drop server cookbooks and reconnect realtime whenever the signed-in session changes.
            account.session.map { it?.token }.distinctUntilChanged().collect { token ->
                if (token == null) {
                    // The first token always gets past distinctUntilChanged, so starting while
                    // signed out also empties serverStore, not just a later sign-out.
                    serverStore.update { emptyList<CookbookConfig.Server>() }
                    _sharedRecipeRoles.value = emptyMap()
                    disconnectLive()
                } else {
                    ensureLive()
                }
            }
        }
    }

    /**
     * Mirrors cookbooks: server entries are added only when account.load() returns a session.
     */
    suspend fun allCookbooks(): List<CookbookConfig> =
        store.load() + if (account.load() != null) serverStore.load() else emptyList()

    /**
     * Returns null for an unknown id; if ids repeat, the first match wins, and local cookbooks
     * come before server ones.
     */
    suspend fun cookbook(id: String): CookbookConfig? = allCookbooks().find { it.id == id }

    private val sources = mutableMapOf<String, RecipeSource>()
    private val sourcesMutex = Mutex()

    private val caches = mutableMapOf<String, RemoteCache>()
    private val cacheMutex = Mutex()

    /** Emits a cookbook id whenever its recipe set may have changed. */
    private val _changes = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /**
     * Up to 16 ids can wait for slow collectors before emit suspends or tryEmit fails; ids emitted
     * with no collector are dropped.
     */
    val changes: SharedFlow<String> = _changes.asSharedFlow()

    /** This user's roles on shared server recipes, mapped from recipe id -> role. */
    private val _sharedRecipeRoles = MutableStateFlow<Map<String, String>>(emptyMap())
    val sharedRecipeRoles: StateFlow<Map<String, String>> = _sharedRecipeRoles.asStateFlow()

    companion object {
        const val ALL = "*"

        /** Id prefix of server-hosted cookbooks. */
        const val SERVER_PREFIX = "srv:"
        // Starts with SERVER_PREFIX, so any prefix check treats the shared cookbook as
        // server-hosted.
        const val SHARED_ID = "srv:shared"
    }
}
