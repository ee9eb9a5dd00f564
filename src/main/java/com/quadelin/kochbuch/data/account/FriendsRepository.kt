package com.quadelin.kochbuch.data.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient

/**
 * Listen-Obhut für Freunde & Anfragen: hält die Listen synchron — eine
 * Live-Verbindung benachrichtigt bei Änderungen, ein Sitzungswechsel leert
 * sie; nach jeder eigenen Mutation wird ohnehin neu geladen. [refresh] ist
 * parameterlos: verwaltet wird stets das Konto der aktiven Sitzung.
 */
class FriendsRepository(
    private val account: AccountRepository,
    client: OkHttpClient,
    scope: CoroutineScope,
) {
    private val live = LiveSocket(client, account)

    private val _friends = MutableStateFlow<List<FriendDto>>(emptyList())
    private val _requests = MutableStateFlow<List<FriendRequestDto>>(emptyList())
    private val _groups = MutableStateFlow<List<FriendGroupDto>>(emptyList())

    val friends: StateFlow<List<FriendDto>> = _friends.asStateFlow()
    val requests: StateFlow<List<FriendRequestDto>> = _requests.asStateFlow()
    val groups: StateFlow<List<FriendGroupDto>> = _groups.asStateFlow()

    init {
        // Sitzungswechsel (An-/Abmelden) → keine Altlisten
        // stehen lassen, neu laden wenn ein Konto da ist.
        scope.launch {
            // Only a token change counts, so other session changes neither clear the lists nor
            // reload them.
            account.session
                .map { it?.token }
                .distinctUntilChanged()
                .collect {
                    // Cleared before loading, so the previous account's entries never appear under
                    // the new session; if the load fails, the lists stay empty.
                    _friends.value = emptyList()
                    _requests.value = emptyList()
                    _groups.value = emptyList()
                    // A failed load must not end this collector, or later session changes would go
                    // unhandled.
                    if (it != null) runCatching { refresh() }
                }
        }
    }

    /** Lädt Freunde, Anfragen und Gruppen neu — ohne aktive Sitzung passiert nichts. */
    suspend fun refresh() {
        // Without a session nothing is touched; the session collector clears the lists on logout.
        if (account.session.value == null) return
        val api = account.api()
        // The three calls run in order; if a later one throws, the earlier lists already hold new
        // data.
        _friends.value = api.friends()
        _requests.value = api.friendRequests()
        _groups.value = api.friendGroups()
    }

    /**
     * Live-Verbindung, solange gesammelt wird und eine Sitzung besteht.
     * Liefert den Verbindungszustand. Meldet der Server eine Änderung vom
     * Typ `friends`, wird neu geladen.
     */
    fun liveUpdates(): Flow<Boolean> =
        account.session
            .map { it?.token }
            .distinctUntilChanged()
            .flatMapLatest { token ->
                if (token == null) return@flatMapLatest flowOf(false)
                // flatMapLatest cancels this block when the token changes, so a connection never
                // outlives its session.
                channelFlow {
                    val connectedFlow = MutableStateFlow(false)
                    // CONFLATED + nicht-blockierendes trySend: ein Nachladen
                    // reicht, Änderungs-Ping-Burst staut sich nicht auf, und
                    // der Empfang von Nachrichten blockiert dabei nicht.
                    val reload = Channel<Unit>(Channel.CONFLATED)
                    // Forwards each connection state to the collector.
                    launch { connectedFlow.collect { send(it) } }
                    launch {
                        for (ignored in reload) {
                            try {
                                refresh()
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so the loop stops with the flow; any
                                // other failure is dropped so one failed reload does not end the
                                // live connection.
                                throw e
                            } catch (e: Exception) {
                            }
                        }
                    }
                    live.run(
                        { it.friendsLiveUrl() },
                        connectedFlow,
                        { msg ->
                            // Jede freundbezogene Änderung lädt die eigene Liste neu.
                            if (msg["type"]?.jsonPrimitive?.content == "friends") {
                                reload.trySend(Unit)
                            }
                            false
                        },
                    )
                }
            }

    /**
     * Only whitespace is trimmed; the query length is not checked here.
     */
    suspend fun search(query: String): List<UserSearchDto> =
        account.api().searchUsers(query.trim())

    suspend fun sendRequest(userId: String) = change { account.api().sendFriendRequest(userId) }

    suspend fun accept(requestId: String) = change { account.api().acceptFriendRequest(requestId) }

    suspend fun reject(requestId: String) = change { account.api().rejectFriendRequest(requestId) }

    suspend fun cancel(requestId: String) = change { account.api().cancelFriendRequest(requestId) }

    suspend fun remove(userId: String) = change { account.api().removeFriend(userId) }

    suspend fun createGroup(name: String, description: String) =
        change { account.api().createFriendGroup(name.trim(), description.trim()) }

    suspend fun updateGroup(id: String, name: String, description: String) =
        change { account.api().updateFriendGroup(id, name.trim(), description.trim()) }

    suspend fun deleteGroup(id: String) = change { account.api().deleteFriendGroup(id) }

    suspend fun leaveGroup(id: String) = change { account.api().leaveFriendGroup(id) }

    suspend fun setGroupMembers(id: String, userIds: List<String>) =
        change { account.api().setFriendGroupMembers(id, userIds) }

    /** Setzt für einen Freund die ganze Menge seiner Gruppen neu. */
    suspend fun setGroups(userId: String, groupIds: List<String>) =
        change { account.api().setFriendGroups(userId, groupIds) }

    private suspend fun change(block: suspend () -> Any?) {
        // If the mutation throws, no reload happens and the exception reaches the caller with the
        // lists unchanged.
        block()
        refresh()
    }

    companion object {
        const val MIN_SEARCH_LENGTH = 5
    }
}
