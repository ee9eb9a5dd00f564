/*
 * Drives the add-cookbook screen through one observable state. Each entry point sets a busy state
 * at once, then a coroutine in the view model's scope does the repository work and ends in Done
 * with the new cookbook's id or Error with the exception. The Nextcloud path starts the login,
 * publishes the login URL, waits for credentials, then adds the cookbook, and keeps its job so it
 * can be cancelled.
 */
package com.quadelin.kochbuch.ui.cookbooks

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadelin.kochbuch.data.CookbookRepository
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.model.CookbookType
import com.quadelin.kochbuch.data.source.nextcloud.NextcloudLoginFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class AddCookbookViewModel(
    private val repo: CookbookRepository,
    client: OkHttpClient,
) : ViewModel() {

    /**
     * Working and Importing are set before any suspension, so observers see the busy state
     * immediately.
     */
    sealed interface State {
        data object Idle : State
        data object Working : State
        /** Nextcloud login flow: the user has to sign in at [loginUrl]. */
        data class WaitingForNextcloud(val loginUrl: String) : State
        /** File import progress ([done] of [total]). */
        data class Importing(val done: Int = 0, val total: Int = 0) : State
        /** [imported] is non-null for the file-import flow. */
        data class Done(val id: String, val imported: CookbookRepository.ImportResult? = null) : State
        data class Error(val error: Throwable) : State
    }

    val state = MutableStateFlow<State>(State.Idle)

    private val loginFlow = NextcloudLoginFlow(client)
    private var loginJob: Job? = null

    /** Starts the Nextcloud Login Flow: issues the request, exposes the login URL, then awaits
     *  the credentials. Creates the cookbook on success. */
    fun loginWithNextcloud(name: String, url: String) {
        // Cancels any earlier login attempt before starting a new one, so only the latest attempt
        // keeps running.
        loginJob?.cancel()
        state.value = State.Working
        loginJob = viewModelScope.launch {
            // The try's value becomes the final state; the assignments inside only mark the
            // intermediate steps.
            state.value = try {
                val start = loginFlow.start(url)
                state.value = State.WaitingForNextcloud(start.loginUrl)
                val creds = loginFlow.awaitCredentials(start)
                state.value = State.Working
                val cb = repo.addNextcloud(name, creds.serverUrl, creds.loginName, creds.appPassword)
                State.Done(cb.id)
            } catch (e: CancellationException) {
                // Rethrown so a cancelled login ends without replacing the state, for example the
                // Idle set by cancelLogin, with Error.
                throw e
            } catch (e: Exception) {
                State.Error(e)
            }
        }
    }

    /** Cancels an in-flight login flow. */
    fun cancelLogin() {
        loginJob?.cancel()
        state.value = State.Idle
    }

    /** Creates a new cookbook and imports [file] into it, reporting progress. */
    fun createFromFile(online: Boolean, name: String, file: Uri) {
        state.value = State.Importing()
        viewModelScope.launch {
            state.value = try {
                val (cookbook, imported) = repo.importAsNew(
                    online = online,
                    name = name,
                    source = file,
                    onProgress = { done, total -> state.value = State.Importing(done, total) },
                )
                State.Done(cookbook.id, imported)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                State.Error(e)
            }
        }
    }

    fun create(type: CookbookType, name: String, url: String, user: String, password: String) {
        state.value = State.Working
        viewModelScope.launch {
            state.value = try {
                // The when covers every CookbookType, so a new type needs a branch here; url, user
                // and password are passed on only for NEXTCLOUD.
                val cb = when (type) {
                    CookbookType.LOCAL -> repo.addLocal(name)
                    CookbookType.NEXTCLOUD -> repo.addNextcloud(name, url, user, password)
                    CookbookType.SERVER -> repo.addServer(name)
                }
                State.Done(cb.id)
            } catch (e: Exception) {
                State.Error(e)
            }
        }
    }
}
