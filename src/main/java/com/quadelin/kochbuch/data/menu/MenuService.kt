package com.quadelin.kochbuch.data.menu

import com.quadelin.kochbuch.data.account.AccountRepository
import com.quadelin.kochbuch.data.account.DishDto
import com.quadelin.kochbuch.data.account.LiveSocket
import com.quadelin.kochbuch.data.account.MemberDto
import com.quadelin.kochbuch.data.account.MenuDto
import com.quadelin.kochbuch.data.account.ServerApi
import com.quadelin.kochbuch.data.account.ShareTarget
import com.quadelin.kochbuch.data.store.appJson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient

/**
 * One list for the UI that merges local menus with the signed-in server's ([PREFIX]-ed
 * ids); server menus are hidden while signed out.
 */
class MenuService(
    private val local: MenuRepository,
    internal val account: AccountRepository,
    client: OkHttpClient,
    scope: CoroutineScope,
) {

    companion object {
        /**
         * Local ids must never start with this, or isRemote would route them to the server.
         */
        const val PREFIX = "srv:"
    }

    /** A menu's state: the menu (null when unknown or gone), whether it has loaded, and
     *  whether the live connection is up. */
    data class MenuState(val menu: Menu?, val loaded: Boolean, val live: Boolean)

    /** Live connection for server menus. */
    internal val live = LiveSocket(client, account)

    internal val remoteMenus = MutableStateFlow<List<Menu>>(emptyList())

    /**
     * Server menus always come before local ones.
     */
    val menus: Flow<List<Menu>> =
        combine(local.menus, remoteMenus, account.session) { localMenus, cloudMenus, session ->
            (if (session == null) emptyList() else cloudMenus) + localMenus
        }

    init {
        scope.launch {
            account.load()
            local.all()
            // Reload the server list whenever the session token changes.
            account.session
                .map { it?.token }
                .distinctUntilChanged()
                .collect { launch { refreshQuietly() } }
        }
    }

    fun isRemote(id: String): Boolean = id.startsWith(PREFIX)

    internal fun rid(id: String): String = id.removePrefix(PREFIX)

    internal fun api(): ServerApi = account.api()

    /**
     * Fetch the server list.  Failures are reported through
     * [AccountRepository.reportResult] and rethrown to the caller.
     */
    suspend fun refresh() {
        // Does nothing when account.load() returns null, leaving the current list untouched.
        account.load() ?: return
        try {
            remoteMenus.value = api().menus().map(::toModel)
            account.reportResult(null)
        } catch (c: CancellationException) {
            // Rethrown before the generic catch so a cancelled caller is never reported as a
            // failed fetch.
            throw c
        } catch (e: Exception) {
            account.reportResult(e)
            throw e
        }
    }

    suspend fun all(): List<Menu> {
        // Failures are swallowed here, so the last known server list is returned instead.
        if (account.load() != null) runCatching { refresh() }
        // Cached server menus are hidden when there is no session, matching menus.
        val cloudMenus = if (account.session.value == null) emptyList() else remoteMenus.value
        return cloudMenus + local.all()
    }

    /**
     * Whether the overview's live connection is up; false while signed out.
     */
    fun liveOverview(): Flow<Boolean> =
        account.session.map { it?.token }.distinctUntilChanged().flatMapLatest { token ->
            if (token == null) flowOf(false) else channelFlow { liveOverview(this@MenuService) }
        }

    /**
     * A menu's state, live while the returned flow is collected.  Server menus connect
     * through [live]: a "menu" message updates the menu, a "gone" message removes it and
     * ends the connection.  Local menus map straight from the repository's flow.
     */
    fun observe(id: String): Flow<MenuState> {
        // Local menus are always loaded and never live.
        if (!isRemote(id)) return local.menu(id).map { MenuState(it, true, false) }
        return channelFlow {
            val liveFlag = MutableStateFlow(false)
            // A menu already in the server list counts as loaded.
            val loaded = MutableStateFlow(remoteMenus.value.any { it.id == id })
            launch {
                combine(remoteMenus, loaded, liveFlag) { menus, ready, isLive ->
                    MenuState(menus.find { it.id == id }, ready, isLive)
                }.collect { send(it) }
            }
            launch {
                runCatching { account.load()?.let { refresh() } }
                // Set even when the refresh failed, so observers stop waiting; a null menu then
                // means unknown or gone.
                loaded.value = true
            }
            // The handler's result decides the connection: true after "gone" ends it, false keeps
            // it open for further frames.
            live.run({ it.menuLiveUrl(rid(id)) }, liveFlag) { frame ->
                when (frame["type"]?.jsonPrimitive?.content) {
                    "menu" -> {
                        // A missing or malformed "menu" field throws inside runCatching, so that
                        // frame is skipped and the current menu stays.
                        runCatching { appJson.decodeFromJsonElement(MenuDto.serializer(), frame["menu"]!!) }
                            .getOrNull()?.let(::update)
                        // Set even when decoding failed, since a frame arrived at all.
                        loaded.value = true
                        false
                    }
                    "gone" -> {
                        // Membership lost or menu deleted: it leaves the list.
                        remove(id)
                        loaded.value = true
                        true
                    }
                    else -> false
                }
            }
        }
    }

    /**
     * Create a menu on the server when [online], otherwise locally.  Returns the new id.
     */
    suspend fun create(
        name: String,
        persons: Int,
        online: Boolean,
        dishes: List<Dish> = emptyList(),
        description: String = "",
        plannedDate: String? = null,
    ): String {
        if (online) {
            val dto = api().createMenu(
                name.trim(),
                description.trim(),
                plannedDate,
                persons,
                dishes.map(::toDto),
            )
            update(dto)
            // Prefixed so later calls on this id go to the server.
            return PREFIX + dto.id
        }
        return local.create(name, description, plannedDate, persons, dishes).id
    }

    suspend fun edit(id: String, name: String, description: String, plannedDate: String?) {
        if (isRemote(id))
            update(api().updateMenu(rid(id), name.trim(), description.trim(), plannedDate))
        else local.update(id, name, description, plannedDate)
    }

    /** Set or clear the planned date. */
    suspend fun setPlannedDate(id: String, plannedDate: String?) {
        if (isRemote(id)) update(api().setMenuPlannedDate(rid(id), plannedDate))
        else local.setPlannedDate(id, plannedDate)
    }

    suspend fun setPersons(id: String, persons: Int) {
        // Clamped to 1..999, e.g. 0 becomes 1 and 1500 becomes 999.
        val p = persons.coerceIn(1, 999)
        if (!isRemote(id)) return local.setPersons(id, p)
        // The new count shows before the server replies, and the reply then replaces it. If the
        // call throws, the local value stays until the next refresh.
        remoteMenus.value = remoteMenus.value.map { if (it.id == id) it.copy(persons = p) else it }
        update(api().setMenuPersons(rid(id), p))
    }

    suspend fun addDishes(id: String, dishes: List<Dish>) {
        if (isRemote(id))
            update(api().addDishes(rid(id), dishes.map(::toDto)))
        else local.addDishes(id, dishes)
    }

    suspend fun removeDish(id: String, dishId: String) {
        if (!isRemote(id)) return local.removeDish(id, dishId)
        // The dish disappears at once; the server's returned menu then overwrites this entry
        // through update.
        remoteMenus.value = remoteMenus.value.map {
            if (it.id == id) it.copy(dishes = it.dishes.filterNot { d -> d.id == dishId }) else it
        }
        update(api().removeDish(rid(id), dishId))
    }

    suspend fun delete(id: String) {
        if (isRemote(id)) {
            api().deleteMenu(rid(id))
            // Removed only after the server call succeeds; a throw keeps the menu listed.
            remove(id)
        } else {
            local.delete(id)
        }
    }

    // ---- sharing (server menus only) ---------------------------------------------

    /** The members of a server menu. */
    suspend fun members(id: String): List<MemberDto> = api().menuMembers(rid(id))

    /**
     * Share with [target], then refresh the list; failures are thrown to the caller.
     */
    suspend fun share(id: String, target: ShareTarget, role: String): MemberDto {
        val member = api().shareMenu(rid(id), target, role)
        // Share errors reach the caller, but a failed refresh afterwards does not.
        refreshQuietly()
        return member
    }

    suspend fun setRole(id: String, userId: String, role: String): MemberDto {
        val member = api().setMenuRole(rid(id), userId, role)
        refreshQuietly()
        return member
    }

    suspend fun unshare(id: String, userId: String) {
        api().unshareMenu(rid(id), userId)
        refreshQuietly()
    }

    /** Failures were already reported via [AccountRepository.reportResult] by [refresh]. */
    private suspend fun refreshQuietly() {
        runCatching { refresh() }
    }

    // ---- server plumbing ---------------------------------------------------------

    internal fun remove(id: String) {
        remoteMenus.value = remoteMenus.value.filterNot { it.id == id }
    }

    internal fun update(dto: MenuDto) {
        val menu = toModel(dto)
        // An existing id is replaced in place. A new menu goes to the front, so a freshly created
        // one lists first.
        remoteMenus.value = if (remoteMenus.value.any { it.id == menu.id })
            remoteMenus.value.map { if (it.id == menu.id) menu else it }
        else
            listOf(menu) + remoteMenus.value
    }

    private fun toDto(dish: Dish) =
        DishDto(ref = dish.ref, name = dish.name, imageUrl = dish.imageUrl, servings = dish.servings)

    internal fun toModel(dto: MenuDto) = Menu(
        id = PREFIX + dto.id,
        name = dto.name,
        description = dto.description,
        plannedDate = dto.plannedDate,
        persons = dto.persons,
        dishes = dto.dishes.map {
            Dish(
                id = it.id ?: "",
                ref = it.ref,
                name = it.name,
                imageUrl = it.imageUrl,
                servings = it.servings,
            )
        },
        created = dto.createdAt,
        modified = dto.updatedAt,
        remote = true,
        role = dto.role,
        ownerName = dto.owner.displayName,
        memberCount = dto.memberCount,
    )
}
