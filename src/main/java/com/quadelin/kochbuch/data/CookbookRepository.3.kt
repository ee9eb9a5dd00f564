package com.quadelin.kochbuch.data

import android.content.Context
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.account.AccountRepository
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.source.RecipeSource
import com.quadelin.kochbuch.data.store.JsonFileStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

class CookbookRepository(
    private val context: Context,
    private val account: AccountRepository,
    private val serverStore: JsonFileStore<List<CookbookConfig.Server>>,
    private val cookbooks: Flow<List<CookbookConfig>>,
) {

    private val sources = mutableMapOf<String, RecipeSource>()
    private val sourcesMutex = Mutex()
    private val _sharedRecipeRoles = MutableStateFlow<Map<String, String>>(emptyMap())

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
                        SHARED_RECIPES_ID,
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
                // This also drops the source for SHARED_RECIPES_ID, since it shares the "srv:"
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

    /**
     * Repeated sessions with the same live flag don't restart the inner flow.
     */
    fun liveOverview(): Flow<Boolean> =
        account.session.map { it?.hasLiveServer == true }.distinctUntilChanged()
            .flatMapLatest { live ->
                if (!live) {
                    flowOf(false)
                } else {
                    // An empty list gives null, and null == 0 is false, so no server cookbook
                    // yields false.
                    cookbooks.map { list ->
                        list.filterIsInstance<CookbookConfig.Server>()
                            .firstOrNull()?.recipeCount == 0
                    }
                }
            }

    companion object {
        /** Stabile ID des synthetischen "Mit mir geteilt"-Buchs. */
        const val SHARED_RECIPES_ID = "srv:shared"
    }
}
