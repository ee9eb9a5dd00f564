/*
 * Drives MainActivity through Robolectric and the Compose test APIs to check the Cookbooks tab. It
 * covers the overview's sections, adding local, online and Nextcloud cookbooks, renaming,
 * reordering and removing, zip export and import, and sharing and live updates of online
 * cookbooks. Data is prepared through the app's container before launch, and each activity is
 * launched inside use so it is closed at the end. Assertions wait on the semantics tree while
 * idling Robolectric's main looper. A NextcloudStub runs for each test instance, and tests that
 * need the app's own server start an AppServerStub or go through onlineAsAnna.
 */
package com.quadelin.kochbuch.ui.cookbooks

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.MainActivity
import com.quadelin.kochbuch.data.account.ServerApi
import com.quadelin.kochbuch.data.account.ShareTarget
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.store.ServerChoice
import com.quadelin.kochbuch.gone
import com.quadelin.kochbuch.invite
import com.quadelin.kochbuch.onlineAsAnna
import com.quadelin.kochbuch.ready
import com.quadelin.kochbuch.scrollTo
import com.quadelin.kochbuch.seen
import com.quadelin.kochbuch.shareChangeRoleAndRevoke
import com.quadelin.kochbuch.stubs.AppServerStub
import com.quadelin.kochbuch.stubs.nextcloud.NextcloudStub
import com.quadelin.kochbuch.tap
import com.quadelin.kochbuch.tapIcon
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The Cookbooks tab's jobs through MainActivity: the overview, adding, managing, export and import. */
@RunWith(RobolectricTestRunner::class)
class CookbooksJobsTest {
    /**
     * The rule is empty because each test starts its own activity with ActivityScenario and the
     * rule only inspects it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<KochbuchApplication>()
    private val books = app.container.cookbooks
    /**
     * Started for each test instance and stopped in stop().
     */
    private val cloud = NextcloudStub("anna", "secret").apply { start() }

    @After fun stop() = cloud.stop()

    /**
     * Callers wrap the scenario in use, so the activity is closed at the end of each test.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /** Local cookbooks only, without the sample one of the first start. */
    private fun seedLocal(vararg names: String) = runBlocking {
        // Setting seeded first keeps the sample cookbook from being created, so row indices start
        // at the first named book.
        app.container.settings.update { it.copy(seeded = true) }
        // Returns the created configs in the order of the names; the export test destructures
        // them.
        names.map { books.addLocal(it) }
    }

    /**
     * row is the index among all More buttons in the order the semantics tree returns them. The
     * click is sent as the OnClick semantics action rather than as a touch.
     */
    private fun more(row: Int, entry: String) {
        rule.onAllNodesWithContentDescription("More")[row].performSemanticsAction(SemanticsActions.OnClick)
        rule.tap(entry)
    }

    /** Waits until one row (one merged node) shows all of [texts]. */
    private fun row(vararg texts: String) = rule.waitUntil(15_000) {
        // Flushes pending main-looper work on every poll, so state changes posted there reach the
        // UI before the check.
        ShadowLooper.idleMainLooper()
        // The matchers are joined with and, so one node must carry every text; texts spread over
        // separate rows do not satisfy it.
        rule.onAllNodes(texts.map { hasText(it) }.reduce(SemanticsMatcher::and)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Goes back through the activity's OnBackPressedDispatcher, the way a system back press does.
     */
    private fun back(scenario: ActivityScenario<MainActivity>) = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Searches the unmerged tree, so the text is found even when it sits inside a merged button.
     */
    private fun addCookbook() = rule.onNodeWithText("Add cookbook", useUnmergedTree = true).performClick()

    /** Answers the file picker the screen just started with [file]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, file: File, action: String) = scenario.onActivity {
        // Takes the activity the screen launched for a result. The action check tells an export
        // (ACTION_CREATE_DOCUMENT) from an import (ACTION_OPEN_DOCUMENT).
        val request = shadowOf(it).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        // Replies with RESULT_OK and the file's Uri as data, as a document picker does with a
        // chosen document.
        shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun overviewShowsTheSectionsWithCountsAndOpensEachWay() {
        val server = AppServerStub(listOf("anna@example.org:secret:Anna", "ben@example.org:secret:Ben"))
        // start() returns the port the server listens on, which becomes part of the URL.
        val url = "http://127.0.0.1:${server.start()}"
        try {
            runBlocking {
                // One local cookbook holds one recipe and the Nextcloud cookbook holds none, which
                // gives the counts checked in the rows below.
                books.save(seedLocal("Soups").single().id, Recipe(name = "Lentil soup"))
                books.addNextcloud("Cloud", cloud.baseUrl, "anna", "secret")
                // Ben shares a recipe with Anna, who is logged in on this device.
                val http = app.container.httpClient
                // The inner ServerApi has no token and only logs in; the outer one uses the
                // returned token for the other account's calls.
                val ben = ServerApi(url, ServerApi(url, null, http).login("ben@example.org", "secret", "test").token, http)
                val family = ben.createCookbook("Family")
                // The recipe is shared with the viewer role, so the shared section shows one
                // recipe.
                ben.shareRecipe(family.id, ben.createRecipe(family.id, Recipe(name = "Pie")).id, ShareTarget.Email("anna@example.org"), "viewer")
                // Developer options and the CUSTOM server choice point the app at the local server
                // before it logs in.
                app.container.settings.update { it.copy(developerOptions = true, server = ServerChoice.CUSTOM, customServer = url) }
                app.container.account.login(url, "anna@example.org", "secret")
            }
            launch().use { scenario ->
                rule.seen("On this device")
                row("Soups", "Local", "1 recipe")
                rule.scrollTo("Cloud")
                row("Cloud", "Nextcloud", "0 recipes")
                rule.scrollTo("Shared with me")
                row("Shared with me", "Online", "1 recipe", "Recipes others shared with you")
                // The section title, the account's status and the shared book's badge.
                rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); rule.onAllNodesWithText("Online").fetchSemanticsNodes().size == 3 }

                rule.scrollTo("Soups")
                rule.tap("Soups")
                rule.seen("Lentil soup")
                rule.tapIcon("Back")
                // All recipes lists the local recipe and, after scrolling, the shared Pie.
                rule.tap("All recipes")
                rule.seen("Lentil soup")
                rule.scrollTo("Pie")
                rule.tapIcon("Back")
                addCookbook()
                rule.seen("Stored on this device only.")
                back(scenario)
                rule.tap("A") // the account button shows Anna's initial
                rule.seen("Profile")
            }
        } finally {
            // Runs in finally, so the logout and the server stop happen even when an assertion
            // above fails.
            runBlocking { app.container.account.logout() }
            server.stop()
        }
    }

    /**
     * This test does not seed, so the sample cookbook shows first and stays first in the stored
     * order.
     */
    @Test fun addsALocalCookbookAndOnlineLeadsToTheProfileWhenLoggedOut() = launch().use { scenario ->
        rule.seen("Sample recipes")
        addCookbook()
        rule.onNode(hasSetTextAction()).performTextInput("Soups")
        rule.tap("Create")
        rule.seen("No recipes yet")
        rule.onNodeWithText("Soups").assertExists()
        rule.tapIcon("Back")
        rule.seen("Soups") // back from the new cookbook skips the form
        // The new cookbook is stored after the sample one.
        assertEquals(listOf("Sample recipes", "Soups"), runBlocking { books.allCookbooks() }.map { it.name })

        addCookbook()
        // While logged out, the Online choice offers a login that opens the profile, and back
        // returns to the form.
        rule.tap("Online")
        rule.seen("Log in to store a cookbook online.")
        rule.tap("Log in")
        rule.seen("Profile")
        back(scenario)
        rule.seen("Add cookbook")
    }

    @Test fun connectsANextcloudCookbookThroughTheBrowserLogin() = launch().use { scenario ->
        rule.seen("Sample recipes")
        addCookbook()
        rule.tap("Nextcloud")
        rule.onNode(hasSetTextAction() and hasText("Server URL")).performTextInput(cloud.baseUrl)
        rule.onNode(hasSetTextAction() and hasText("Name (optional)")).performTextInput("Cloud")
        rule.tap("Log in with Nextcloud")
        rule.seen("Waiting for login…")
        // The user's browser opens the login page and grants access.
        var page: Intent? = null
        // The login button starts an ACTION_VIEW intent whose data is the login page URL.
        scenario.onActivity { page = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, page!!.action)
        // Fetching that URL with the app's client takes the place of the browser visit that grants
        // access.
        app.container.httpClient.newCall(Request.Builder().url(page!!.dataString!!).build()).execute().close()
        // The app polls every 2 s: let the clock run.
        rule.waitUntil(15_000) {
            // Each poll moves the looper clock forward by one second, so the 2 s polling delay
            // passes within a few checks.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            rule.onAllNodesWithText("No recipes yet").fetchSemanticsNodes().isNotEmpty()
        }
        // Exactly one Nextcloud config exists, holding the typed name, the server's base URL and
        // the login name.
        val added = runBlocking { books.allCookbooks() }.filterIsInstance<CookbookConfig.Nextcloud>().single()
        assertEquals(listOf("Cloud", cloud.baseUrl, "anna"), listOf(added.name, added.serverUrl, added.username))
    }

    @Test fun nextcloudLoginCanBeCancelledAndAWrongAppPasswordIsReported() = launch().use {
        rule.seen("Sample recipes")
        addCookbook()
        rule.tap("Nextcloud")
        rule.onNode(hasSetTextAction() and hasText("Server URL")).performTextInput(cloud.baseUrl)
        rule.tap("Log in with Nextcloud")
        rule.seen("Waiting for login…")
        // Cancel ends the wait while the form stays open for the app password route.
        rule.tap("Cancel")
        rule.gone("Waiting for login…")

        rule.tap("Use an app password instead")
        rule.onNode(hasSetTextAction() and hasText("User name")).performTextInput("anna")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("wrong")
        rule.tap("Connect")
        // A wrong app password shows the error and adds nothing; the one cookbook counted is the
        // sample one.
        rule.seen("Login failed. Check user name and password.")
        assertEquals(1, runBlocking { books.allCookbooks() }.size)
        // Only the password is replaced, so the server URL and user name stay as typed. The empty
        // name then falls back to the server's host.
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("secret")
        rule.tap("Connect")
        rule.seen("No recipes yet")
        rule.seen("127.0.0.1") // the name defaults to the server's host
    }

    @Test fun renamesMovesAndRemovesAfterConfirming() {
        // Row 0 is Soups and row 1 is Cakes, in the order they were added.
        seedLocal("Soups", "Cakes")
        launch().use {
            rule.seen("Cakes")
            more(0, "Rename")
            rule.onNode(hasSetTextAction()).performTextReplacement("Stews")
            rule.tap("Save")
            rule.gone("Soups")
            rule.seen("Stews")
            // Moves row 1 (Cakes) up. The wait compares the two rows' top edges until Cakes sits
            // above Stews.
            more(1, "Move up")
            rule.waitUntil(15_000) {
                ShadowLooper.idleMainLooper()
                rule.onNodeWithText("Cakes").fetchSemanticsNode().boundsInRoot.top < rule.onNodeWithText("Stews").fetchSemanticsNode().boundsInRoot.top
            }
            // After the move Stews is row 1, so this removes it, and only after the confirmation
            // dialog.
            more(1, "Remove")
            rule.seen("Remove cookbook?")
            rule.tap("Remove")
            rule.gone("Stews")
        }
        assertEquals(listOf("Cakes"), runBlocking { books.allCookbooks() }.map { it.name })
    }

    @Test fun exportsToAZipAndImportsItBackIntoACookbookAndAsANewOne() {
        // Only the first config is kept; Cakes is reached later by its row index.
        val (soups, _) = seedLocal("Soups", "Cakes")
        runBlocking { books.save(soups.id, Recipe(name = "Lentil soup", ingredients = listOf("200 g lentils"))) }
        // The zip lives in the app's cache dir; pick hands its Uri to the screen for both writing
        // and reading.
        val zip = File(app.cacheDir, "soups.zip")
        launch().use { scenario ->
            rule.seen("1 recipe")
            // Exports row 0 (Soups) into the zip.
            more(0, "Export cookbook")
            pick(scenario, zip, Intent.ACTION_CREATE_DOCUMENT)
            rule.seen("Export finished: 1 recipe")
            // A non-empty file shows that the export was written.
            assertTrue(zip.length() > 0)

            // Imports the zip into row 1 (Cakes), which then counts the one recipe.
            more(1, "Import from file")
            pick(scenario, zip, Intent.ACTION_OPEN_DOCUMENT)
            rule.seen("Import finished: 1 recipe")
            row("Cakes", "1 recipe")

            addCookbook()
            // Create from file makes a new cookbook from the archive and opens its recipe list.
            rule.tap("Create from file")
            pick(scenario, zip, Intent.ACTION_OPEN_DOCUMENT)
            rule.seen("Lentil soup") // the new cookbook's list, named from the archive
        }
        // The third cookbook takes the name Soups from the archive and is stored after the other
        // two.
        assertEquals(listOf("Soups", "Cakes", "Soups"), runBlocking { books.allCookbooks() }.map { it.name })
    }

    /**
     * onlineAsAnna logs the app in and hands the test a client for the other account. Family,
     * created first, is row 0, and the cookbook shared later is row 1.
     */
    @Test fun anOnlineCookbookIsSharedItsMembersManagedAndACookbookSharedWithMeLeft() = onlineAsAnna(app.container) { ben ->
        launch().use {
            addCookbook()
            rule.tap("Online")
            rule.onNode(hasSetTextAction()).performTextInput("Family")
            rule.tap("Create")
            rule.seen("No recipes yet")
            rule.tapIcon("Back")
            more(0, "Manage sharing")
            // Only you is shown before any member is added.
            rule.ready("Only you")
            rule.shareChangeRoleAndRevoke("ben@example.org", "Ben")
            // An address without an account leads to an invitation.
            rule.invite("carl@example.org")
            rule.tap("Done")

            // The other account shares a new cookbook with the viewer role; Refresh brings it into
            // the list.
            runBlocking { ben.shareCookbook(ben.createCookbook("Ben's book").id, ShareTarget.Email("anna@example.org"), "viewer") }
            rule.tapIcon("Refresh")
            rule.seen("Ben's book")
            // Leaving works on row 1, the shared book; the delete below works on row 0, the owned
            // Family.
            more(1, "Leave cookbook")
            rule.seen("Leave Ben's book?")
            rule.tap("Leave")
            rule.gone("Ben's book")
            // The owner deletes the cookbook on the server.
            more(0, "Delete")
            rule.seen("Delete Family?")
            rule.tap("Delete")
            rule.seen("No cookbooks yet")
        }
        // The server lists no cookbooks for the logged-in account, because the shared one was left
        // and the owned one deleted.
        assertEquals(emptyList<String>(), runBlocking { app.container.account.api().cookbooks() }.map { it.name })
    }

    @Test fun onlineCookbooksUpdateLiveWhenAnotherAccountChangesThem() = onlineAsAnna(app.container) { ben ->
        launch().use {
            rule.seen("No cookbooks yet", substring = true)
            // The other account creates Family and shares it with the editor role. No refresh is
            // tapped in this test, so each change must reach the screen by itself.
            val family = runBlocking { ben.createCookbook("Family").also { ben.shareCookbook(it.id, ShareTarget.Email("anna@example.org"), "editor") } }
            row("Family", "0 recipes")
            // A recipe added on the server raises the count from 0 to 1.
            runBlocking { ben.createRecipe(family.id, Recipe(name = "Pie")) }
            row("Family", "1 recipe")
            // Deleting the cookbook on the server removes its row.
            runBlocking { ben.deleteCookbook(family.id) }
            rule.gone("Family")
        }
    }
}
