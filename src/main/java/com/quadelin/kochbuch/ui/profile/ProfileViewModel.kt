package com.quadelin.kochbuch.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadelin.kochbuch.data.account.AccountRepository
import com.quadelin.kochbuch.data.account.Connection
import com.quadelin.kochbuch.data.account.InviteDto
import com.quadelin.kochbuch.data.account.ServerInfoDto
import com.quadelin.kochbuch.data.account.Session
import com.quadelin.kochbuch.data.store.JsonFileStore
import com.quadelin.kochbuch.data.store.ServerChoice
import com.quadelin.kochbuch.data.store.Settings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the Profile screen's action layer (login, logout, profile +
 * invite management, server info, hidden developer options). The
 * signed-in [session] and the [connection] come from
 * [AccountRepository]; this holds the screen's transient [State].
 */
class ProfileViewModel(
    private val account: AccountRepository,
    private val settings: JsonFileStore<Settings>,
) : ViewModel() {

    val session: StateFlow<Session?> = account.session
    val connection: StateFlow<Connection> = account.connection

    val appSettings: StateFlow<Settings?> = settings.data

    data class State(
        val busy: Boolean = false,
        val error: Throwable? = null,
        val invites: List<InviteDto> = emptyList(),
        val inviteSentTo: String? = null,
        val resetRequestedFor: String? = null,
        val serverInfo: ServerInfoDto? = null,
        /** True while the server info is being fetched. */
        val checkingInfo: Boolean = false,
    )

    val state: MutableStateFlow<State> = MutableStateFlow(State())

    init {
        viewModelScope.launch {
            // Settings first, so the picked server is known before any call.
            settings.load()
            // Nothing more to fetch when no session could be restored.
            account.load()?.let {
                // Refresh the restored session before loading the rest.
                account.refresh()
                loadInvites()
                loadServerInfo()
            }
        }
    }

    fun login(email: String, password: String) =
        act {
            // Settings are read on each call, so a server picked after startup is used.
            account.login(settings.load().loginServer, email, password)
            loadInvites()
            loadServerInfo()
        }

    fun requestPasswordReset(email: String) = act {
        account.requestPasswordReset(settings.load().loginServer, email)
        // Stored trimmed so the confirmation shows the address without stray spaces.
        state.update { it.copy(resetRequestedFor = email.trim()) }
    }

    fun logout() = act {
        account.logout()
        state.update { it.copy(serverInfo = null) }
    }

    fun rename(name: String) = act { account.updateName(name) }

    fun changeUsername(name: String) = act { account.updateUsername(name) }

    fun invite(email: String) = act {
        account.invite(email)
        state.update { it.copy(inviteSentTo = email.trim()) }
        loadInvites()
    }

    fun revoke(id: String) = act {
        account.revokeInvite(id)
        loadInvites()
    }

    /** Retry for the whole pane: refreshes the session, invites and server info. */
    fun retry() = act {
        account.refresh()
        loadInvites()
        loadServerInfo()
    }

    /** Check-now: fetches the server info again. */
    fun checkForUpdates() {
        // Bypasses act, so neither busy nor error changes and only checkingInfo drives the
        // spinner.
        viewModelScope.launch { loadServerInfo() }
    }

    fun clearError() = state.update { it.copy(error = null) }

    // Hidden developer options, unlocked by seven taps on the version row.

    private var versionTaps = 0

    /**
     * Version-row tap handler while developer options are off. Returns
     * the remaining taps once three or fewer are left, 0 when the options
     * have just been switched on, and null otherwise.
     */
    fun tapVersion(): Int? {
        // While settings are still unloaded, the options count as off.
        val on = settings.data.value?.developerOptions == true
        if (!on) {
            versionTaps++
            val remaining = 7 - versionTaps
            // With seven taps needed, taps 1 to 3 return null, taps 4 to 7 return 3, 2, 1 and 0,
            // and the seventh also resets the counter.
            return when {
                remaining <= 0 -> {
                    versionTaps = 0
                    viewModelScope.launch { settings.update { it.copy(developerOptions = true) } }
                    0
                }

                remaining <= 3 -> remaining
                else -> null
            }
        }
        return null
    }

    /** Persists the picked server preset. */
    fun setServer(choice: ServerChoice) = viewModelScope.launch {
        settings.update { it.copy(server = choice) }
    }

    /** Persists the custom server URL as typed. */
    fun setCustomServer(url: String) = viewModelScope.launch {
        settings.update { it.copy(customServer = url) }
    }

    /** X: switches back to prod and makes the mode invisible again. */
    fun hideDeveloperOptions() = viewModelScope.launch {
        // Resetting to PROD keeps a dev or custom server from staying active once the options are
        // hidden.
        settings.update { it.copy(developerOptions = false, server = ServerChoice.PROD) }
    }

    private suspend fun loadInvites() {
        // A failed fetch keeps the previous invite list and never reaches State.error.
        runCatching { account.invites() }.onSuccess { list ->
            state.update { it.copy(invites = list) }
        }
    }

    /**
     * Fetches the server info while signed in and drives this screen's
     * [State.checkingInfo] spinner around the call.
     */
    private suspend fun loadServerInfo() {
        // Signed out, nothing is fetched, so logout must clear the old snapshot itself.
        if (account.session.value == null) return
        state.update { it.copy(checkingInfo = true) }
        try {
            val fetched = account.serverInfo()
            state.update { it.copy(serverInfo = fetched) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed fetch keeps the previous snapshot.
        } finally {
            state.update { it.copy(checkingInfo = false) }
        }
    }

    /**
     * Wraps an action: marks the screen busy, clears transient messages
     * and surfaces failures other than cancellation as [State.error].
     */
    private fun act(block: suspend () -> Unit) = viewModelScope.launch {
        state.update {
            // The sent and reset confirmations belong to the previous action, so they are cleared
            // before any new one starts.
            it.copy(busy = true, error = null, inviteSentTo = null, resetRequestedFor = null)
        }
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            state.update { it.copy(error = e) }
        } finally {
            state.update { it.copy(busy = false) }
        }
    }
}
