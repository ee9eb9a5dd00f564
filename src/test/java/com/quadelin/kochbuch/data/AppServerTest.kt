/*
 * Robolectric tests of the cookbook repository against an in-process app server stub with two
 * accounts. The stub starts when each test instance is built. The @Before step points the app's
 * settings at its port and logs in the first account, and @After logs out and stops it. The tests
 * cover saving, listing and deleting online recipes, a live update made by the second account, and
 * a live connection refused for an ended session.
 */
package com.quadelin.kochbuch.data

import androidx.test.core.app.ApplicationProvider
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.data.account.ServerApi
import com.quadelin.kochbuch.data.account.ShareTarget
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.data.store.ServerChoice
import com.quadelin.kochbuch.stubs.AppServerStub
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Online cookbooks against the app-server stand-in, the app pointed at it through its own settings. */
@RunWith(RobolectricTestRunner::class)
class AppServerTest {
    private val server = AppServerStub(listOf("anna@example.org:secret:Anna", "ben@example.org:secret:Ben"))
    /**
     * start() returns the port the stub listens on, which both the settings and the second
     * account's client use.
     */
    private val port = server.start()
    private val container = ApplicationProvider.getApplicationContext<KochbuchApplication>().container
    private val books = container.cookbooks

    @Before fun login() = runBlocking {
        // developerOptions must be on, or loginServer ignores the custom address, as HttpRulesTest
        // checks.
        container.settings.update { it.copy(developerOptions = true, server = ServerChoice.CUSTOM, customServer = "http://127.0.0.1:$port") }
        container.account.login(container.settings.load().loginServer, "anna@example.org", "secret")
        // Unit makes the runBlocking result, and so the method, return Unit, which JUnit requires.
        Unit
    }

    @After fun stop() {
        runBlocking { container.account.logout() }
        server.stop()
    }

    @Test fun onlineCookbookIsListedAndItsRecipesSavedListedAndDeleted() = runBlocking {
        // The name is given with surrounding spaces but listed as "Family", so it is trimmed.
        // After the refresh, the server's view must be the only cookbook, owned by the logged-in
        // account.
        val book = books.addServer(" Family ")
        books.refreshServerCookbooks()
        val listed = books.allCookbooks().single() as CookbookConfig.Server
        assertEquals(listOf(book.id, "Family", "owner", "Anna"), with(listed) { listOf(id, name, role, ownerName) })

        val saved = books.save(book.id, Recipe(name = "Pancakes", ingredients = listOf("3 eggs"), totalTimeMinutes = 20))
        // refresh = true reads the summaries from the server instead of any cached copy.
        assertEquals(listOf("Pancakes" to 20), books.summaries(book.id, refresh = true).recipes.map { it.name to it.totalTimeMinutes })
        assertEquals(listOf("3 eggs"), books.recipe(RecipeRef(book.id, saved.id)).ingredients)

        books.delete(RecipeRef(book.id, saved.id))
        assertEquals(emptyList<String>(), books.summaries(book.id, refresh = true).recipes.map { it.name })
    }

    @Test fun liveChannelShowsAChangeMadeByAnotherAccount() = runBlocking {
        val book = books.addServer("Family")
        // Sharing as editor lets the second account rename the cookbook. The wait until
        // liveOverview emits true makes sure the live channel is connected before the change.
        books.share(book.id, ShareTarget.Email("ben@example.org"), "editor")
        withTimeout(10_000) { books.liveOverview().first { it } }

        // Ben, on his own device, renames the shared cookbook.
        val url = "http://127.0.0.1:$port"
        val ben = ServerApi(url, null, container.httpClient).login("ben@example.org", "secret", "test")
        // The second account uses its own ServerApi with its own token and addresses the cookbook
        // by remoteId, so the change comes from the server, not from this app.
        ServerApi(url, ben.token, container.httpClient).renameCookbook(book.remoteId, "Holidays")

        // Read as the cookbooks screen reads it.
        withTimeout(10_000) { books.cookbooks.onStart { books.allCookbooks() }.first { list -> list.any { it.id == book.id && it.name == "Holidays" } } }
        Unit
    }

    @Test fun aLiveConnectionRefusedForAnEndedSessionStopsForGood() = runBlocking {
        // The session ends on the server, as after logging out elsewhere; the app still holds it.
        container.account.api().logout()
        // The test passes only if run returns within the 10-second timeout instead of trying to
        // reconnect for good.
        withTimeout(10_000) { books.live.run({ it.cookbooksLiveUrl() }, MutableStateFlow(false)) { false } }
    }
}
