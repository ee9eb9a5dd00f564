package com.quadelin.kochbuch.data.account

import android.content.Context
import android.os.Build
import com.quadelin.kochbuch.data.source.SourceException
import com.quadelin.kochbuch.data.store.CredentialStore
import com.quadelin.kochbuch.data.store.JsonFileStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.nullable
import okhttp3.OkHttpClient

/**
 * Holds the signed-in session (server, token, signed-in user) and drives the
 * server API.
 */
class AccountRepository(context: Context, private val client: OkHttpClient, private val credentials: CredentialStore) {

    private val store = JsonFileStore(File(context.filesDir, "account.json"), AccountData.serializer().nullable) { null }

    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session.asStateFlow()

    /** False until [load] has completed. */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val _connection = MutableStateFlow(Connection.UNKNOWN)
    val connection: StateFlow<Connection> = _connection.asStateFlow()

    /**
     * Loads the persisted session from the local store and the stored token;
     * later calls return the already loaded session.
     */
    suspend fun load(): Session? {
        // Later calls skip the store and credentials entirely, so they never see changes made to
        // the files afterwards.
        if (_loaded.value) return _session.value
        val persisted = store.load()
        val token = credentials.get(TOKEN_KEY)
        // A session is restored only when both the stored account and the token exist; either one
        // missing counts as signed out.
        _session.value = if (persisted != null && token != null) {
            Session(persisted.serverUrl, token, persisted.user)
        } else {
            null
        }
        _loaded.value = true
        return _session.value
    }

    /** Signs in and persists the new session. */
    suspend fun login(serverUrl: String, email: String, password: String): Session {
        val url = ServerApi.normalizeUrl(serverUrl)
        // No token yet, since this request is what obtains one.
        val response = ServerApi(url, null, client)
            .login(email.trim(), password, Build.MANUFACTURER + " " + Build.MODEL)
        credentials.put(TOKEN_KEY, response.token)
        store.update { AccountData(url, response.user) }
        val new = Session(url, response.token, response.user)
        _session.value = new
        _connection.value = Connection.ONLINE
        return new
    }

    /** Requests the password-reset email. */
    suspend fun requestPasswordReset(serverUrl: String, email: String) {
        ServerApi(ServerApi.normalizeUrl(serverUrl), null, client).requestPasswordReset(email.trim())
    }

    /** Logs out server-side (best effort) and drops the session, whether or not the server answers. */
    suspend fun logout() {
        // Signed out already: no server call and no state change.
        val current = _session.value ?: return
        // Any server failure is swallowed here so the local token and account are always cleared
        // afterwards.
        runCatching { api(current).logout() }
        credentials.remove(TOKEN_KEY)
        store.update { null }
        _session.value = null
        _connection.value = Connection.UNKNOWN
    }

    /** Refreshes the signed-in user from the server; returns the user, or null when signed out or the request fails. */
    suspend fun refresh(): UserDto? {
        val current = load() ?: return null
        return try {
            val user = api(current).me()
            // The store is written only when the user actually changed, avoiding a file write on
            // every refresh.
            if (user != current.user) {
                // If the store is already empty, it stays empty rather than getting a user without
                // a server.
                store.update { it?.copy(user = user) }
                _session.value = current.copy(user = user)
            }
            _connection.value = Connection.ONLINE
            user
        } catch (e: CancellationException) {
            throw e
        } catch (e: SourceException.Unauthorized) {
            _connection.value = Connection.EXPIRED
            null
        } catch (_: Exception) {
            _connection.value = Connection.OFFLINE
            null
        }
    }

    /**
     * Updates the connection state from the outcome of a server request made
     * elsewhere; does nothing when signed out.
     */
    fun reportResult(error: Throwable?) {
        if (_session.value == null) return
        // Errors other than Unauthorized and Network leave the current state unchanged.
        _connection.value = when (error) {
            null -> Connection.ONLINE
            is SourceException.Unauthorized -> Connection.EXPIRED
            is SourceException.Network -> Connection.OFFLINE
            else -> _connection.value
        }
    }

    /** Changes the signed-in user's display name and updates the local cache. */
    suspend fun updateName(name: String) {
        val current = requireSession()
        val user = api(current).updateName(name.trim())
        store.update { it?.copy(user = user) }
        _session.value = current.copy(user = user)
    }

    /** Changes the signed-in user's login name and updates the local cache. */
    suspend fun updateUsername(username: String) {
        val current = requireSession()
        val user = api(current).updateUsername(username.trim())
        store.update { it?.copy(user = user) }
        _session.value = current.copy(user = user)
    }

    /**
     * Throws SourceException.Unauthorized when signed out, via requireSession.
     */
    suspend fun serverInfo(): ServerInfoDto = api().info()

    suspend fun invite(email: String): InviteDto = api().invite(email.trim())
    suspend fun invites(): List<InviteDto> = api().invites()
    suspend fun revokeInvite(id: String) {
        api().revokeInvite(id)
    }

    /** Throws [SourceException.Unauthorized] when signed out. */
    fun requireSession(): Session = _session.value ?: throw SourceException.Unauthorized()

    private var cachedApi: Pair<Session, ServerApi>? = null

    /** Server endpoints under the (given or current) session, reused while server and token stay the same. */
    fun api(session: Session = requireSession()): ServerApi = synchronized(this) {
        // The cache is keyed only on server and token, so a new user object after a name change
        // still reuses the same ServerApi.
        cachedApi?.takeIf { it.first.token == session.token && it.first.serverUrl == session.serverUrl }?.second
            ?: ServerApi(session.serverUrl, session.token, client).also { cachedApi = session to it }
    }

    private companion object {
        const val TOKEN_KEY = "account_token"
    }
}
