/*
 * Routes every shopping-list operation by id, sending `srv:` ids to the server API and all other
 * ids to the local repository, and merges both kinds into one list flow. Server lists keep two
 * caches: `remoteLists` holds index summaries without items, and `details` holds one flow per list
 * with its full items. `update` writes a server response into both caches. Item edits patch the
 * detail first, then call the server through `remote`, which reloads the list from the server if
 * the call fails. `observe` and `liveOverview` keep the caches current from socket pushes, and the
 * `init` block clears server state on sign-out and refreshes on sign-in.
 */
package com.quadelin.kochbuch.data.shopping

import com.quadelin.kochbuch.data.account.AccountRepository
import com.quadelin.kochbuch.data.account.ItemDto
import com.quadelin.kochbuch.data.account.LiveSocket
import com.quadelin.kochbuch.data.account.MemberDto
import com.quadelin.kochbuch.data.account.ServerApi
import com.quadelin.kochbuch.data.account.ShareTarget
import com.quadelin.kochbuch.data.account.ShoppingListDto
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.data.store.appJson
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient

/**
 * Shopping lists from two sources. `srv:`-prefixed ids are server lists (REST mutations, live
 * state over a socket with optimistic patches and a re-sync on failure). Plain ids belong to the
 * local [ShoppingRepository].
 */
class ShoppingService(
    private val local: ShoppingRepository,
    internal val account: AccountRepository,
    client: OkHttpClient,
    scope: CoroutineScope,
) {

    /**
     * One socket helper is shared by `liveOverview` and every `observe` collector; each of them
     * passes its own URL, state flag and message handler to `run`.
     */
    internal val live = LiveSocket(client, account)

    /** Latest remote lists (index); details may be richer. */
    internal val remoteLists = MutableStateFlow<List<ShoppingList>>(emptyList())
    /**
     * Keys are prefixed ids, matching `ShoppingList.id` as built by `toModel`. A null value means
     * the list's full state is not known yet. `detail` creates entries lazily, and they are
     * removed only on delete or sign-out.
     */
    internal val details = ConcurrentHashMap<String, MutableStateFlow<ShoppingList?>>()

    /**
     * `combine` emits only after all three sources have emitted once. Server lists come before
     * local ones. While the session is null, remote entries are hidden even if `remoteLists` still
     * holds them.
     */
    val lists: Flow<List<ShoppingList>> = combine(
        local.lists,
        remoteLists,
        account.session,
    ) { localLists, owned, session ->
        val remote = if (session != null) owned else emptyList()
        remote + localLists
    }

    /**
     * One list's state. [loaded] is true once the list's full state is known; [live] is true
     * while the push connection for the list is established.
     */
    data class ListState(
        val list: ShoppingList?,
        val loaded: Boolean,
        val live: Boolean,
    )

    /**
     * `account.load()` runs before the session is collected, so the first collected value reflects
     * the stored session. Because of `distinctUntilChanged`, the collector reacts only to sign-in
     * and sign-out transitions.
     */
    init {
        scope.launch {
            account.load()
            // Touch the local repository so its cache is loaded before any caller asks.
            local.all()
            account.session.map { it != null }.distinctUntilChanged().collect { signedIn ->
                if (!signedIn) {
                    remoteLists.value = emptyList()
                    // Dropping the server detail flows keeps one account's items from being served
                    // after another account signs in; collectors that already hold a flow keep
                    // their reference to it.
                    details.keys.removeAll { isRemote(it) }
                    return@collect
                }
                // `refresh` rethrows on failure, and wrapping it here keeps the collector running
                // after an error.
                runCatching { refresh() }
            }
        }
    }

    companion object {
        /** Prefix marking server list ids in the combined lists. */
        const val PREFIX = "srv:"
    }

    fun isRemote(id: String): Boolean = id.startsWith(PREFIX)

    /**
     * Turns a prefixed id into a server id, for example "srv:42" becomes "42"; an id without the
     * prefix is returned unchanged.
     */
    internal fun rid(id: String): String = id.removePrefix(PREFIX)

    internal fun api() = account.api()

    // ---- index ------------------------------------------------------------------------------

    suspend fun all(): List<ShoppingList> {
        // A failed refresh is ignored here, so the method still returns whatever index was cached
        // before.
        if (account.load() != null) runCatching { refresh() }
        val remote = if (account.session.value != null) remoteLists.value else emptyList()
        return remote + local.all()
    }

    /**
     * The whole index is replaced with summary models that have no items. Success and failure are
     * both passed to `reportResult`, but a cancellation is rethrown without being reported.
     */
    suspend fun refresh() {
        if (account.load() == null) return
        try {
            remoteLists.value = api().shoppingLists().map { it.toModel(withItems = false) }
            account.reportResult(null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            account.reportResult(e)
            throw e
        }
    }

    /**
     * Only the server path trims the name. The returned id is prefixed so it can be routed later,
     * for example a dto id "42" gives "srv:42".
     */
    suspend fun create(name: String, online: Boolean): String =
        if (online) {
            val dto = api().createShoppingList(name.trim())
            refreshQuietly()
            PREFIX + dto.id
        } else local.create(name).id

    /**
     * The result is null only when the local copy returns null; the server path always yields a
     * prefixed id or throws.
     */
    suspend fun copy(id: String, name: String): String? =
        if (isRemote(id)) {
            val dto = api().copyShoppingList(rid(id), name.trim())
            refreshQuietly()
            PREFIX + dto.id
        } else local.copy(id, name)?.id

    suspend fun rename(id: String, name: String) {
        if (isRemote(id)) {
            // The returned dto replaces the detail cache at once, and the quiet refresh then
            // updates the index's summary fields.
            update(id, api().renameShoppingList(rid(id), name.trim()))
            refreshQuietly()
        } else local.rename(id, name)
    }

    /**
     * The caches are cleared only after the server delete succeeds; if the call throws, both the
     * detail and the index entry stay as they were.
     */
    suspend fun delete(id: String) {
        if (isRemote(id)) {
            api().deleteShoppingList(rid(id))
            details.remove(id)
            remoteLists.update { all -> all.filterNot { it.id == id } }
        } else local.delete(id)
    }

    // ---- sharing ----------------------------------------------------------------------------

    suspend fun members(id: String): List<MemberDto> = api().shoppingMembers(rid(id))

    /**
     * The sharing calls run `rid` without checking `isRemote`, so they only make sense for server
     * ids. Each change refreshes the index so fields such as `memberCount` follow it.
     */
    suspend fun share(id: String, target: ShareTarget, role: String): MemberDto {
        val member = api().shareShoppingList(rid(id), target, role)
        refreshQuietly()
        return member
    }

    suspend fun setRole(id: String, userId: String, role: String): MemberDto {
        val member = api().setShoppingRole(rid(id), userId, role)
        refreshQuietly()
        return member
    }

    suspend fun unshare(id: String, userId: String) {
        api().unshareShoppingList(rid(id), userId)
        refreshQuietly()
    }

    /**
     * Discards the `Result`; refresh failures have already been passed to `account.reportResult`
     * by `refresh`.
     */
    private suspend fun refreshQuietly() = runCatching { refresh() }.let {}

    // ---- mutations --------------------------------------------------------------------------

    suspend fun addRecipe(
        listId: String,
        ref: RecipeRef,
        recipe: Recipe,
        lines: List<String>,
        servings: Int?,
        factor: Double,
    ) {
        if (!isRemote(listId)) {
            local.addRecipe(listId, ref, recipe, lines, servings, factor)
            return
        }
        // Lines that parse to a blank name with no amount are dropped. Both amount bounds are
        // multiplied by `factor` while the unit stays as it is: an amount of 2 with factor 1.5
        // becomes 3.0. Each item is tagged with the recipe's name.
        val items = lines.map { IngredientParser.parse(it) }
            .filter { it.name.isNotBlank() || it.amount != null }
            .map { parsed ->
                ItemDto(
                    name = parsed.name,
                    amount = parsed.amount?.times(factor),
                    amountMax = parsed.amountMax?.times(factor),
                    unit = parsed.unit,
                    recipes = listOf(recipe.name),
                )
            }
        // There is no optimistic step here, so the list changes only once the server's full
        // response is installed by `update`.
        val dto = api().addItems(
            rid(listId),
            items,
            ShoppingRecipe(ref = ref, name = recipe.name, servings = servings),
        )
        update(listId, dto)
    }

    suspend fun addText(listId: String, text: String) {
        if (!isRemote(listId)) {
            local.addText(listId, text)
            return
        }
        // Unlike `addRecipe`, this path has no blank filter, and the item carries no recipe tags.
        val parsed = IngredientParser.parse(text)
        update(
            listId,
            api().addItems(
                rid(listId),
                listOf(ItemDto(name = parsed.name, amount = parsed.amount, amountMax = parsed.amountMax, unit = parsed.unit)),
            ),
        )
    }

    suspend fun editItemText(listId: String, itemId: String, text: String) {
        if (!isRemote(listId)) {
            local.editItemText(listId, itemId, text)
            return
        }
        val parsed = IngredientParser.parse(text)
        // The local patch makes the edit visible at once. It does nothing while the detail is
        // still null.
        optimistic(listId) { list ->
            list.copy(
                items = list.items.map {
                    if (it.id == itemId) it.copy(
                        name = parsed.name,
                        amount = parsed.amount,
                        amountMax = parsed.amountMax,
                        unit = parsed.unit,
                    ) else it
                },
            )
        }
        // Missing amounts are sent as explicit JSON nulls, so those fields are present in the body
        // rather than left out.
        remote(listId) {
            api().patchItem(
                rid(listId),
                itemId,
                buildJsonObject {
                    put("name", parsed.name)
                    put("unit", parsed.unit)
                    put("amount", parsed.amount?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("amountMax", parsed.amountMax?.let { JsonPrimitive(it) } ?: JsonNull)
                },
            )
        }
    }

    suspend fun setChecked(listId: String, itemId: String, checked: Boolean) {
        if (!isRemote(listId)) {
            local.setChecked(listId, itemId, checked)
            return
        }
        optimistic(listId) { list ->
            list.copy(
                items = list.items.map {
                    if (it.id == itemId) it.copy(checked = checked) else it
                },
            )
        }
        // The patch result is not installed; the optimistic state stands until a push, a refetch
        // or a later `update` replaces it.
        remote(listId) { api().patchItem(rid(listId), itemId, buildJsonObject { put("checked", checked) }) }
    }

    suspend fun setGroup(listId: String, itemIds: Set<String>, group: String) {
        if (!isRemote(listId)) {
            local.setGroup(listId, itemIds, group)
            return
        }
        // The same trimmed heading is used in both the local patch and the server request, so the
        // optimistic state and the server response agree.
        val heading = group.trim()
        optimistic(listId) { list ->
            list.copy(items = list.items.map { if (it.id in itemIds) it.copy(group = heading) else it })
        }
        remote(listId) { update(listId, api().setItemGroup(rid(listId), itemIds.toList(), heading)) }
    }

    suspend fun renameGroup(listId: String, name: String, newName: String) {
        if (!isRemote(listId)) {
            local.renameGroup(listId, name, newName)
            return
        }
        val heading = newName.trim()
        optimistic(listId) { list ->
            list.copy(items = list.items.map { if (it.group == name) it.copy(group = heading) else it })
        }
        remote(listId) { update(listId, api().renameGroup(rid(listId), name, heading)) }
    }

    suspend fun deleteItem(listId: String, itemId: String) {
        if (!isRemote(listId)) {
            local.deleteItem(listId, itemId)
            return
        }
        optimistic(listId) { list -> list.copy(items = list.items.filterNot { it.id == itemId }) }
        remote(listId) { api().deleteItem(rid(listId), itemId) }
    }

    suspend fun removeChecked(listId: String) {
        // These bulk operations have no optimistic step and show their effect only after the
        // server's list is installed.
        if (isRemote(listId)) update(listId, api().clearList(rid(listId), checkedOnly = true))
        else local.removeChecked(listId)
    }

    suspend fun uncheckAll(listId: String) {
        if (isRemote(listId)) update(listId, api().uncheckAll(rid(listId)))
        else local.uncheckAll(listId)
    }

    suspend fun clear(listId: String) {
        if (isRemote(listId)) update(listId, api().clearList(rid(listId), checkedOnly = false))
        else local.clear(listId)
    }

    // ---- live state -------------------------------------------------------------------------

    /** True while the push connection for the signed-in account is established. */
    fun liveOverview(): Flow<Boolean> =
        account.session.map { it != null }.distinctUntilChanged().flatMapLatest { signedIn ->
            if (!signedIn) return@flatMapLatest flowOf(false)
            // A sign-out makes `flatMapLatest` cancel this inner flow, and with it the `live.run`
            // call. The connection state is forwarded from its own coroutine. A "lists" message
            // starts a refresh in a separate coroutine, and the handler returns false for every
            // message.
            channelFlow<Boolean> {
                val connected = MutableStateFlow(false)
                launch { connected.collect { send(it) } }
                live.run({ it.shoppingListsLiveUrl() }, connected) { msg ->
                    if (msg["type"]?.jsonPrimitive?.content == "lists") {
                        launch { refreshQuietly() }
                    }
                    false
                }
            }
        }

    /**
     * A single list's state. Local lists come straight from the repository; server lists come
     * from the detail cache and are kept current over the live socket.
     */
    fun observe(id: String): Flow<ListState> {
        // Local lists are always reported as loaded and never as live.
        if (!isRemote(id)) return local.list(id).map { ListState(it, true, false) }
        return channelFlow {
            // The detail flow is shared with every other collector of this id and with the
            // mutation methods, so optimistic patches reach all observers.
            val state = detail(id)
            val liveFlag = MutableStateFlow(false)
            // Loading starts as complete when the cache already holds full state, which skips the
            // initial fetch.
            val loaded = MutableStateFlow(state.value != null)
            launch {
                combine(state, loaded, liveFlag) { list, isLoaded, isLive -> ListState(list, isLoaded, isLive) }
                    .collect { send(it) }
            }
            launch {
                // `loaded` is set even when the fetch fails, so an observer stops waiting and sees
                // the list as null.
                if (!loaded.value) {
                    runCatching { update(id, api().shoppingList(rid(id))) }
                    loaded.value = true
                }
            }
            // A "list" push installs the snapshot, and a payload that fails to decode is ignored.
            // A "gone" push clears the detail, marks it loaded and drops the index entry, and only
            // that case returns true.
            live.run({ it.liveUrl(rid(id)) }, liveFlag) { msg ->
                when (msg["type"]?.jsonPrimitive?.content) {
                    "list" -> runCatching {
                        appJson.decodeFromJsonElement(ShoppingListDto.serializer(), msg["list"]!!)
                    }.getOrNull()?.let {
                        update(id, it)
                        loaded.value = true
                    }
                    "gone" -> {
                        state.value = null
                        loaded.value = true
                        remoteLists.value = remoteLists.value.filterNot { it.id == id }
                        return@run true
                    }
                }
                false
            }
        }
    }

    // ---- internals --------------------------------------------------------------------------

    private fun detail(id: String): MutableStateFlow<ShoppingList?> =
        details.getOrPut(id) {
            // An index entry has no items, so it is a faithful full state only when its
            // `summaryTotal` is 0. With a total of 5 the seed is null and `observe` fetches the
            // list; with a total of 0 the empty entry is used as is.
            MutableStateFlow(
                remoteLists.value.firstOrNull { it.id == id }.takeIf { it?.summaryTotal == 0 },
            )
        }

    /** Install a server list's full state as ready. */
    internal fun update(id: String, dto: ShoppingListDto) {
        detail(id).value = dto.toModel(withItems = true)
        // `map` only replaces an existing entry, so a list that is missing from the index is not
        // added here.
        remoteLists.update { all -> all.map { if (it.id == id) dto.toModel(withItems = false) else it } }
    }

    /** Apply a local patch to the detail, if we have one. */
    private fun optimistic(id: String, change: (ShoppingList) -> ShoppingList) {
        val flow = detail(id)
        // A patch is applied only to a known detail; with a null value, nothing changes.
        flow.value?.let { flow.value = change(it) }
    }

    /** Run a remote call; on failure the optimistic state self-heals from the server. */
    private suspend fun remote(id: String, call: suspend () -> Unit) {
        try {
            call()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed refetch is swallowed, and the caller always receives the original error.
            runCatching { update(id, api().shoppingList(rid(id))) }
            throw e
        }
    }

    /**
     * Ids are prefixed here, and an item without an id gets an empty string. Detail copies carry
     * items with null summaries; index copies carry summaries with an empty item list.
     */
    internal fun ShoppingListDto.toModel(withItems: Boolean): ShoppingList = ShoppingList(
        id = PREFIX + id,
        name = name,
        items = if (withItems) {
            items.map {
                ShoppingItem(
                    id = it.id ?: "",
                    name = it.name,
                    amount = it.amount,
                    amountMax = it.amountMax,
                    unit = it.unit,
                    checked = it.checked,
                    recipes = it.recipes,
                    group = it.group,
                )
            }
        } else {
            emptyList()
        },
        recipes = recipes,
        modified = updatedAt,
        remote = true,
        role = role,
        ownerName = owner.displayName,
        memberCount = memberCount,
        // Index entries carry server-computed summaries; detail copies carry the items instead.
        summaryOpen = if (withItems) null else openCount,
        summaryTotal = if (withItems) null else itemCount,
    )
}
