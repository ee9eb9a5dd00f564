package com.quadelin.kochbuch.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.account.AccountRepository
import com.quadelin.kochbuch.data.account.CookbookDto
import com.quadelin.kochbuch.data.account.LiveSocket
import com.quadelin.kochbuch.data.account.MemberDto
import com.quadelin.kochbuch.data.account.ShareTarget
import com.quadelin.kochbuch.data.exchange.CookbookArchive
import com.quadelin.kochbuch.data.importer.RecipeImporter
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.model.CookbookRecipe
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.data.model.RecipeSummary
import com.quadelin.kochbuch.data.model.SharedMember
import com.quadelin.kochbuch.data.source.RecipeSource
import com.quadelin.kochbuch.data.source.SourceException
import com.quadelin.kochbuch.data.source.local.LocalRecipeSource
import com.quadelin.kochbuch.data.source.nextcloud.NextcloudRecipeSource
import com.quadelin.kochbuch.data.source.normalizeUrl
import com.quadelin.kochbuch.data.source.server.ServerRecipeSource
import com.quadelin.kochbuch.data.store.CredentialStore
import com.quadelin.kochbuch.data.store.JsonFileStore
import com.quadelin.kochbuch.data.store.LenientListSerializer
import com.quadelin.kochbuch.data.store.appJson
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Merges local cookbooks with server-hosted ones, which are exposed only while signed in.
 */
class CookbookRepository(
    internal val context: Context,
    internal val httpClient: OkHttpClient,
    private val credentials: CredentialStore,
    private val account: AccountRepository,
    private val scope: CoroutineScope,
) {
    private val importer = RecipeImporter(httpClient)
    internal val live = LiveSocket(httpClient, account)

    private val store = JsonFileStore(
        file = File(context.filesDir, "cookbooks.json"),
        serializer = LenientListSerializer(CookbookConfig.serializer()),
        defaultValue = { emptyList() },
    )

    /** Server-hosted cookbooks, kept apart from the local store. */
    internal val serverStore = JsonFileStore(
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

    internal val sources = mutableMapOf<String, RecipeSource>()
    internal val sourcesMutex = Mutex()

    private val caches = mutableMapOf<String, RemoteCache>()
    private val cacheMutex = Mutex()

    /** Emits a cookbook id whenever its recipe set may have changed. */
    internal val _changes = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /**
     * Up to 16 ids can wait for slow collectors before emit suspends or tryEmit fails; ids emitted
     * with no collector are dropped.
     */
    val changes: SharedFlow<String> = _changes.asSharedFlow()

    /** This user's roles on shared server recipes, mapped from recipe id -> role. */
    private val _sharedRecipeRoles = MutableStateFlow<Map<String, String>>(emptyMap())
    val sharedRecipeRoles: StateFlow<Map<String, String>> = _sharedRecipeRoles.asStateFlow()

    /**
     * Whether the live connection for the signed-in session is up. While it runs, a
     * "cookbooks" message reloads the server cookbooks and reports the changed ones on [changes].
     * All collectors share one connection; [ensureLive] keeps it up while signed in.
     */
    fun liveOverview(): Flow<Boolean> = liveShared

    @OptIn(ExperimentalCoroutinesApi::class)
    private val liveShared: SharedFlow<Boolean> =
        account.session
            .map { session -> session?.token }
            .flatMapLatest {
                // Each token emitted for the session cancels this whole block, closing the
                // previous connection and its reload loop before a new one starts.
                channelFlow(liveOverviewBlock(this))
            }
            .shareIn(scope, SharingStarted.WhileSubscribed(), replay = 1)

    private var liveJob: Job? = null

    /** Keeps the live connection up, also while no screen collects [liveOverview]. */
    private fun ensureLive() {
        if (liveJob?.isActive != true) liveJob = scope.launch { liveShared.collect {} }
    }

    private fun disconnectLive() {
        liveJob?.cancel()
        liveJob = null
    }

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

    /** Holt die Kochbuch-Liste frisch vom Backend und ersetzt dabei die
     *  lokal persistierte Server-Liste — neue Bücher landen sofort,
     *  gelöschte verschwinden. Geteilte Rezepte landen in einem
     *  synthetischen "Mit mir geteilt"-Buch.
     *  Wirft bei Fehlern weiter. */
    suspend fun refreshServerCookbooks() {
        // Without a session, nothing is fetched, stored or reported.
        val session = account.load() ?: return
        try {
            val api = account.api(session)
            val serverBooks = api.cookbooks().map { it.toConfig() }
            // Rollen der geteilten Rezepte merken.
            val shared = runCatching { api.sharedRecipes() }.getOrNull()
            // Roles are only overwritten on success, so a failed call keeps the last known roles.
            if (shared != null) {
                _sharedRecipeRoles.value = shared
                    .associate { it.id to it.role }
            }
            // A null list means the shared-recipes call failed, so the previously stored shared
            // book is kept; an empty list removes it.
            val sharedBook = when {
                // Ohne geteilte Rezepte verschwindet das Sammelbecken.
                shared != null ->
                    if (shared.isEmpty()) null else CookbookConfig.Server(
                        SHARED_COOKBOOK_ID,
                        context.getString(R.string.shared_with_me),
                        "shared",
                        "viewer",
                        "",
                        1,
                        shared.size,
                    )
                // Backend-Aufruf scheiterte → bisheriges Sammelbecken halten.
                else -> serverStore.load().find { it.isSharedRecipes }
            }
            serverStore.update { serverBooks + listOfNotNull(sharedBook) }
            account.reportResult(null)
            // Zwischengespeicherte Server-Quellen verwerfen.
            sourcesMutex.withLock {
                // This also drops the source for SHARED_COOKBOOK_ID, since it shares the "srv:"
                // prefix.
                sources.keys.removeAll { it.startsWith("srv:") }
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown before the generic handler, so it is never
            // reported to the account as a failed refresh.
            throw e
        } catch (e: Exception) {
            // Fehler an den Sitzungs-Zustand melden und weiterwerfen.
            account.reportResult(e)
            throw e
        }
    }

    suspend fun addServer(name: String): CookbookConfig.Server {
        val api = account.api()
        val dto = api.createCookbook(name.trim())
        // The config is stored locally only after the server has created the cookbook; if creation
        // throws, nothing is stored. A live reload may have stored it already.
        return dto.toConfig().also { config ->
            serverStore.update { books -> books.filter { it.id != config.id } + config }
        }
    }

    /** Mitglieder + Rollen eines Server-Kochbuchs. */
    suspend fun members(id: String): List<MemberDto> {
        val api = account.api()
        return api.cookbookMembers(serverConfig(id).remoteId)
    }

    /** Teilt das Kochbuch mit dem Ziel in der angegebenen Rolle. */
    suspend fun share(id: String, target: ShareTarget, role: String): MemberDto {
        val api = account.api()
        val member = api.shareCookbook(serverConfig(id).remoteId, target, role)
        // The share has already succeeded on the server, so a failed list refresh is swallowed and
        // the member is still returned.
        runCatching { refreshServerCookbooks() }
        return member
    }

    /** Ändert die Rolle eines Mitglieds. */
    suspend fun setRole(id: String, userId: String, role: String): MemberDto {
        val api = account.api()
        val member = api.setCookbookRole(serverConfig(id).remoteId, userId, role)
        // The role change has already been applied remotely, so a failed refresh is ignored here
        // too.
        runCatching { refreshServerCookbooks() }
        return member
    }

    /** Darf der Nutzer dieses Rezept bearbeiten? Wenn das Kochbuch es erlaubt
     *  ODER der Nutzer Editor dieses bestimmten — freigegebenen — Rezepts ist. */
    suspend fun canEditRecipe(ref: RecipeRef): Boolean {
        // A failing capability lookup counts as no edit right instead of throwing, so the
        // per-recipe role check below still gets a chance.
        if (runCatching { capabilities(ref.cookbookId).canEdit }.getOrDefault(false)) return true
        // Per-recipe roles apply only to the shared cookbook; any other cookbook without edit
        // capability stays read-only.
        if (ref.cookbookId != "srv:shared") return false
        return _sharedRecipeRoles.value[ref.recipeId] == "editor"
    }

    /**
     * Any failure while reading capabilities counts as "cannot delete".
     */
    suspend fun canDeleteRecipe(ref: RecipeRef): Boolean = try {
        capabilities(ref.cookbookId).canEdit
    } catch (_: Throwable) {
        false
    }

    /** Mitglieder eines geteilten Rezepts. */
    suspend fun recipeMembers(ref: RecipeRef): List<MemberDto> =
        account.api().recipeMembers(serverConfig(ref.cookbookId).remoteId, ref.recipeId)

    /** Teilt ein einzelnes Rezept mit einem Nutzer. */
    suspend fun shareRecipe(ref: RecipeRef, target: ShareTarget, role: String): MemberDto =
        account.api().shareRecipe(
            serverConfig(ref.cookbookId).remoteId,
            ref.recipeId,
            target,
            role,
        )

    /** Ändert die Rolle eines Mitglieds eines geteilten Rezepts. */
    suspend fun setRecipeRole(ref: RecipeRef, userId: String, role: String): MemberDto =
        account.api().setRecipeRole(
            serverConfig(ref.cookbookId).remoteId,
            ref.recipeId,
            userId,
            role,
        )

    /** Hebt die Freigabe eines Rezepts für einen Nutzer auf. */
    suspend fun unshareRecipe(ref: RecipeRef, userId: String) {
        // The server call runs first. If it throws, the cache is left as it was and nothing is
        // emitted.
        account.api().unshareRecipe(
            serverConfig(ref.cookbookId).remoteId,
            ref.recipeId,
            userId,
        )
        // Direkt aus dem Remote-Cache filtern (kein Server-Abruf im Zug),
        // dann beim Server neu laden und einmal melden.
        if (ref.cookbookId == SHARED_COOKBOOK_ID) {
            updateCache(SHARED_COOKBOOK_ID) { c ->
                c.copy(
                    summaries = c.summaries?.filterNot { it.id == ref.recipeId },
                    recipes = c.recipes - ref.recipeId,
                )
            }
            // A failed refresh must not fail an unshare the server already accepted. The filtered
            // cache stays, and the change is still emitted.
            runCatching { refreshServerCookbooks() }
            _changes.tryEmit(SHARED_COOKBOOK_ID)
        }
    }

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
            role = role,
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
        // tryEmit never suspends. If subscribers exist and all 16 buffer slots are full, the change
        // event is dropped.
        _changes.tryEmit(id)
    }

    suspend fun capabilities(cookbookId: String): RecipeSource.Capabilities =
        source(cookbookId).capabilities

    /**
     * Summaries for one cookbook.
     *
     * Local cookbooks are always listed directly. Remote cookbooks use the
     * cache unless [refresh]; a fetch emits the cookbook id on [_changes] when
     * the recipe set changed, and a failed fetch falls back to the cached
     * summaries when there are any.
     */
    suspend fun summaries(
        cookbookId: String,
        refresh: Boolean = false,
        onBytes: (received: Long, total: Long?) -> Unit = { _, _ -> },
    ): SummaryResult {
        val source = source(cookbookId)
        if (source.capabilities.isLocal) return SummaryResult(source.listRecipes(), fromCache = false)

        val cache = cache(cookbookId)
        val existing = cache.summaries
        if (!refresh && existing != null) return SummaryResult(existing, fromCache = true)

        fun fallback(cause: Exception): SummaryResult {
            // With nothing cached, the original failure propagates instead of an empty result.
            val cached = cache.summaries ?: throw cause
            return SummaryResult(cached, fromCache = true, error = cause)
        }

        val summaries = try {
            source.listRecipes(onBytes)
        } catch (e: Exception) {
            return fallback(e)
        }
        // Only ids are compared, so edited summaries with the same ids do not count as a change;
        // with no cached summaries, null never equals a set, so a first fetch always counts.
        val changed = existing?.map { it.id }?.toSet() != summaries.map { it.id }.toSet()
        return try {
            updateCache(cookbookId) { entry ->
                // Keep parsed bodies only for recipes that still exist.
                val recipes = entry.recipes.filterKeys { id -> summaries.any { it.id == id } }
                entry.copy(summaries = summaries, recipes = recipes)
            }
            // Emits only after the cache update succeeded, so listeners never see a change before
            // the cache holds it.
            if (changed) _changes.tryEmit(cookbookId)
            SummaryResult(summaries, fromCache = false)
        } catch (e: Exception) {
            fallback(e)
        }
    }

    /**
     * Loads the given cookbooks (all of them when [cookbookIds] is null) in
     * parallel, reporting progress through [onProgress]. Failed loads and
     * cache fallbacks both contribute their errors.
     */
    suspend fun summariesOf(
        cookbookIds: List<String>?,
        refresh: Boolean = false,
        onProgress: (List<LoadProgress>) -> Unit = {},
    ): MultiResult = coroutineScope {
        val all = allCookbooks().filter { cookbookIds == null || it.id in cookbookIds }
        val progress = ConcurrentHashMap<String, LoadProgress>()
        all.forEach { progress[it.id] = LoadProgress(it) }
        // Progress is listed in the order of all cookbooks, not in completion order.
        fun publish() = onProgress(all.mapNotNull { progress[it.id] })
        publish()

        val results = all.map { cookbook ->
            async {
                summaryResultFor(progress, cookbook, ::publish, this@CookbookRepository, refresh)
            }
        }.awaitAll()

        val recipes = results.flatMap { (cookbook, outcome) ->
            outcome.getOrNull()?.recipes.orEmpty().map { CookbookRecipe(cookbook, it) }
        }
        // A cookbook appears here at most once: either its load threw, or it returned a cache
        // fallback carrying an error.
        val errors = results.mapNotNull { (cookbook, outcome) ->
            outcome.exceptionOrNull()?.let { cookbook to it }
        } + results.mapNotNull { (cookbook, outcome) ->
            outcome.getOrNull()?.error?.let { cookbook to it }
        }
        MultiResult(recipes, errors, results.any { it.second.getOrNull()?.fromCache == true })
    }

    /**
     * Resolves a reference to something the user can open, or null if that
     * is not the case. A server recipe outside the user's own cookbooks is
     * mapped to the shared cookbook while it is still shared.
     */
    suspend fun accessibleRef(ref: RecipeRef): RecipeRef? {
        val books = allCookbooks()
        if (books.any { it.id == ref.cookbookId }) return ref
        // Only server refs can be shared
        if (!ref.cookbookId.startsWith("srv:")) return null
        if (books.none { it.id == SHARED_COOKBOOK_ID }) return null
        val known = ref.recipeId in _sharedRecipeRoles.value
        // A recipe already in the role map counts as shared without a server call; a failed lookup
        // counts as not shared.
        val stillShared = known || runCatching {
            summaries(SHARED_COOKBOOK_ID).recipes.any { it.id == ref.recipeId }
        }.getOrDefault(false)
        return if (stillShared) RecipeRef(SHARED_COOKBOOK_ID, ref.recipeId) else null
    }

    /**
     * Full recipe. For remote cookbooks it is loaded from the source and
     * stored in the cache; if loading fails, the cached copy is returned,
     * otherwise the error propagates.
     */
    suspend fun recipe(ref: RecipeRef): Recipe {
        val effective = accessibleRef(ref) ?: throw SourceException.NoAccess()
        // The mapped ref names the shared cookbook, which appears in allCookbooks, so the nested
        // call resolves it unchanged and recursion stops after one level.
        if (effective != ref) return recipe(effective)
        val cookbookId = ref.cookbookId
        val source = source(cookbookId)
        // Local sources are read directly and never cached.
        if (source.capabilities.isLocal) return source.getRecipe(ref.recipeId)
        return try {
            val fresh = source.getRecipe(ref.recipeId)
            updateCache(cookbookId) { c -> c.copy(recipes = c.recipes + (fresh.id to fresh)) }
            fresh
        } catch (e: Exception) {
            cache(cookbookId).recipes[ref.recipeId] ?: throw e
        }
    }

    suspend fun save(cookbookId: String, recipe: Recipe): Recipe {
        val saved = source(cookbookId).saveRecipe(recipe)
        if (!source(cookbookId).capabilities.isLocal) {
            // Summaries stay null when the list was never loaded; otherwise the old entry is
            // removed first so an edited recipe is not listed twice.
            updateCache(cookbookId) { c ->
                c.copy(
                    summaries = c.summaries?.filter { it.id != saved.id }?.plus(saved.toSummary()),
                    recipes = c.recipes + (saved.id to saved),
                )
            }
        }
        // A recipe without an id is new, so the server count grows by one.
        if (recipe.id.isBlank()) adjustServerCount(cookbookId, +1)
        _changes.tryEmit(cookbookId)
        return saved
    }

    suspend fun delete(ref: RecipeRef) {
        source(ref.cookbookId).deleteRecipe(ref.recipeId)
        val local = source(ref.cookbookId).capabilities.isLocal
        // Local sources keep no cache, so only remote cookbooks need their cached summaries and
        // recipes trimmed.
        if (!local) {
            updateCache(ref.cookbookId) { cache ->
                cache.copy(
                    summaries = cache.summaries?.filter { it.id != ref.recipeId },
                    recipes = cache.recipes - ref.recipeId,
                )
            }
        }
        adjustServerCount(ref.cookbookId, -1)
        // tryEmit never suspends; with 16 spare buffer slots an emission can still be lost if
        // subscribers fall behind.
        _changes.tryEmit(ref.cookbookId)
    }

    private suspend fun adjustServerCount(cookbookId: String, delta: Int) {
        // Only cookbooks with the server prefix keep a stored recipe count.
        if (!cookbookId.startsWith(SERVER_PREFIX)) return
        serverStore.update { list ->
            list.map {
                if (it.id == cookbookId) {
                    // Clamped at zero, so a count of 0 with delta -1 stays 0.
                    it.copy(recipeCount = maxOf(0, it.recipeCount + delta))
                } else {
                    it
                }
            }
        }
    }

    // Import & copy

    /** Imports a recipe from the web into the target cookbook. */
    @Throws(SourceException.NoRecipeFound::class)
    suspend fun importFromUrl(cookbookId: String, url: String): Recipe {
        val normalized = normalizeUrl(url, false)
        val target = source(cookbookId)
        // A source that imports natively creates the recipe itself.
        val direct = target.importFromUrl(normalized)
        // A null result means the target has no native import, so the generic importer parses the
        // page and the recipe is saved normally.
        if (direct == null) {
            val imported = importer.import(normalized)
            return save(cookbookId, imported)
        }
        if (target.capabilities.isLocal) {
            _changes.tryEmit(cookbookId)
        } else {
            // Removing any summary with the same id before appending keeps one entry per recipe; a
            // null summaries list stays null.
            updateCache(cookbookId) { cache ->
                cache.copy(
                    summaries = cache.summaries
                        ?.filter { it.id != direct.id }
                        ?.plus(direct.toSummary()),
                    recipes = cache.recipes + (direct.id to direct),
                )
            }
            _changes.tryEmit(cookbookId)
        }
        return direct
    }

    /** Copies a recipe into another cookbook under a new id. */
    suspend fun copy(ref: RecipeRef, targetCookbookId: String): Recipe {
        val original = recipe(ref)
        val targetCaps = source(targetCookbookId).capabilities
        val authHeaders = imageHeaders(ref.cookbookId)
        // Carry the image along when the target supports it.
        val imageUrl = original.imageUrl?.let { url ->
            when {
                // Cross-cookbook image needs a download + upload round-trip.
                authHeaders.isNotEmpty() && targetCaps.supportsImageUpload ->
                    downloadImage(url, authHeaders)
                authHeaders.isNotEmpty() || url.startsWith("file://") && !targetCaps.supportsImageUpload ->
                    null
                else -> url
            }
        }
        val copy = original.copy(id = "", imageUrl = imageUrl, dateModified = null)
        return save(targetCookbookId, copy)
    }

    private suspend fun downloadImage(url: String, headers: Map<String, String>): String? =
        withContext(Dispatchers.IO) {
            // Any network or file error yields null, so the copy goes ahead without an image.
            runCatching {
                val request = Request.Builder().url(url).apply {
                    headers.forEach { (name, value) -> header(name, value) }
                }.build()
                // use closes the response even on the early null returns.
                HttpClients.shared.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@runCatching null
                    val bytes = response.body?.bytes() ?: return@runCatching null
                    val file = File(context.cacheDir, "import-${System.currentTimeMillis()}.jpg")
                    file.writeBytes(bytes)
                    Uri.fromFile(file).toString()
                }
            }.getOrNull()
        }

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
            name = config.name,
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
                            val image = recipe.imageUrl?.let { readImageBytes(it, this@CookbookRepository, headers) }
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
        importContentsAsNew(name, source, online, onProgress, contents)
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
                        ar.recipe.copy(id = "", imageUrl = imageRef),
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

    /**
     * All recipes (with ingredients and steps) for the selected cookbooks: for each remote cookbook,
     * the cached summary is compared with the current one and only recipes that are new or changed
     * since they were cached are fetched in full — the result is then written back to the cache.
     */
    suspend fun fullRecipes(
        cookbookIds: List<String>?,
        onProgress: (current: Int, total: Int) -> Unit = { _, _ -> },
    ): List<Pair<CookbookConfig, Recipe>> {
        // A null id list selects every cookbook.
        val configs = allCookbooks().filter { cookbookIds == null || it.id in cookbookIds }
        val result = mutableListOf<Pair<CookbookConfig, Recipe>>()
        for (config in configs) {
            val s = runCatching { source(config.id) }.getOrNull() ?: continue
            if (s is LocalRecipeSource) {
                s.allRecipes().forEach { result += config to it }
                continue
            }
            val summaries = runCatching { summaries(config.id).recipes }.getOrNull().orEmpty()
            val cached = cache(config.id).recipes
            val missing = summaries.filter { summary ->
                val entry = cached[summary.id]
                val upToDate = entry != null &&
                    (summary.dateModified == null || entry.dateModified == null || summary.dateModified!! <= entry.dateModified!!)
                !upToDate
            }
            // Progress starts at the count already cached.
            var done = summaries.size - missing.size
            onProgress(done, summaries.size)
            // At most FETCH_CONCURRENCY recipes load at once.
            val sem = Semaphore(FETCH_CONCURRENCY)
            val fetched = coroutineScope {
                missing.map { summary ->
                    async {
                        sem.withPermit {
                            runCatching { s.getRecipe(summary.id) }.getOrNull().also {
                                // Failed fetches still advance progress, then drop out as null.
                                onProgress(++done, summaries.size)
                            }
                        }
                    }
                }.awaitAll().filterNotNull()
            }
            if (fetched.isNotEmpty()) updateCache(config.id) { it.copy(recipes = it.recipes + fetched.associateBy { recipe -> recipe.id }) }
            val all = cache(config.id).recipes
            // Output follows summary order, so cached recipes missing from the summaries are left
            // out. If the summary fetch failed, this cookbook contributes nothing.
            summaries.forEach { all[it.id]?.let { recipe -> result += config to recipe } }
        }
        return result
    }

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

    private suspend fun source(cookbookId: String): RecipeSource = sourcesMutex.withLock {
        // Sources are built once per id under the lock, so concurrent callers share one instance
        // and a password read during construction stays with it.
        sources[cookbookId]?.let { return@withLock it }
        val config = allCookbooks().firstOrNull { it.id == cookbookId }
            ?: throw IllegalArgumentException("Unknown cookbook $cookbookId")
        val source = when (config) {
            is CookbookConfig.Local -> LocalRecipeSource(
                context = context,
                directory = File(context.filesDir, "cookbooks/${config.id}"),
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
                canEdit = config.canEdit,
            )
        }
        sources[cookbookId] = source
        source
    }

    internal fun cacheFile(cookbookId: String) = File(context.filesDir, "cache/$cookbookId.json")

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

    companion object {
        const val ALL = "*"

        /** Id prefix of server-hosted cookbooks. */
        const val SERVER_PREFIX = "srv:"
        // Starts with SERVER_PREFIX, so any prefix check treats the shared cookbook as
        // server-hosted.
        /** Stabile ID des synthetischen "Mit mir geteilt"-Buchs. */
        const val SHARED_COOKBOOK_ID = "srv:shared"
        // Maximum number of recipes fetched at the same time.
        private const val FETCH_CONCURRENCY = 4
    }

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

    /**
     * Defaults let kotlinx.serialization decode input missing either field; absent summaries stay
     * null, not empty.
     */
    @Serializable
    private data class RemoteCache(
        val summaries: List<RecipeSummary>? = null,
        val recipes: Map<String, Recipe> = emptyMap(),
    )

    data class SummaryResult(
        val recipes: List<RecipeSummary>,
        val fromCache: Boolean,
        val error: Throwable? = null,
    )
}

/** [CookbookRepository.liveOverview]'s connection for one session token. */
internal fun liveOverviewBlock(repository: CookbookRepository): suspend ProducerScope<Boolean>.() -> Unit = {
    with(repository) {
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
