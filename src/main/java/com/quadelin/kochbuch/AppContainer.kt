/*
 * Builds the process-wide set of repositories and services and wires them together. A single
 * coroutine scope and credential store are created first and passed to the objects that need them.
 * The account repository is built before the cookbook, shopping, menu and friends objects, because
 * each of those takes it as a constructor argument. seedIfNeeded reads the settings file and adds
 * a sample cookbook only until the seeded flag has been written.
 */
package com.quadelin.kochbuch

import android.content.Context
import com.quadelin.kochbuch.data.CookbookRepository
import com.quadelin.kochbuch.data.HttpClients
import com.quadelin.kochbuch.data.account.AccountRepository
import com.quadelin.kochbuch.data.account.FriendsRepository
import com.quadelin.kochbuch.data.menu.MenuRepository
import com.quadelin.kochbuch.data.menu.MenuService
import com.quadelin.kochbuch.data.seasonal.SeasonalRepository
import com.quadelin.kochbuch.data.shopping.ShoppingRepository
import com.quadelin.kochbuch.data.shopping.ShoppingService
import com.quadelin.kochbuch.data.store.CredentialStore
import com.quadelin.kochbuch.data.store.JsonFileStore
import com.quadelin.kochbuch.data.store.Settings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

/**
 * The app's repositories and services, created once per process by [KochbuchApplication].
 */
class AppContainer(private val context: Context) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Private, and handed to both the account and cookbook repositories, so they read and write
     * the same stored secrets.
     */
    private val credentials = CredentialStore(context)

    val httpClient: OkHttpClient = HttpClients.shared
    /**
     * A missing or unreadable settings.json yields a fresh Settings().
     */
    val settings = JsonFileStore(File(context.filesDir, "settings.json"), Settings.serializer()) { Settings() }
    val account = AccountRepository(context, httpClient, credentials)
    val cookbooks = CookbookRepository(context, httpClient, credentials, account, scope)
    val seasonal = SeasonalRepository(context)
    val shopping = ShoppingService(ShoppingRepository(context), account, httpClient, scope)
    val menus = MenuService(MenuRepository(context), account, httpClient, scope)
    val friends = FriendsRepository(account, httpClient, scope)

    /** Creates the sample cookbook on the first start only. */
    suspend fun seedIfNeeded() {
        // If addLocal throws, the flag stays unset and the next start tries the seed again.
        if (settings.load().seeded) return
        cookbooks.addLocal(context.getString(R.string.sample_cookbook_name))
        settings.update { it.copy(seeded = true) }
    }
}
