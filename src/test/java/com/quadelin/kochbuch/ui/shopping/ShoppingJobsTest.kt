/*
 * Drives the Shopping tab of MainActivity under Robolectric with the Compose test rule, asserting
 * on what the screens show after each tap or text entry. Each test launches the activity itself
 * through ActivityScenario and seeds data through the application's container, mostly its shopping
 * service, either before the launch or while the activity runs. openList, more and type wrap the
 * recurring steps: opening a local list from the tab, choosing an overflow menu entry, and
 * submitting the add field. Tests that need an account run inside online, which starts a local app
 * server and logs the app in. It always logs out and stops that server afterwards, and it hands
 * the test a way to get API clients for other accounts, which change lists from outside the UI.
 */
package com.quadelin.kochbuch.ui.shopping

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.MainActivity
import com.quadelin.kochbuch.data.account.ItemDto
import com.quadelin.kochbuch.data.account.ServerApi
import com.quadelin.kochbuch.data.account.ShareTarget
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.data.shopping.ShoppingService
import com.quadelin.kochbuch.gone
import com.quadelin.kochbuch.invite
import com.quadelin.kochbuch.ready
import com.quadelin.kochbuch.seen
import com.quadelin.kochbuch.shareChangeRoleAndRevoke
import com.quadelin.kochbuch.shareWith
import com.quadelin.kochbuch.stubs.AppServerStub
import com.quadelin.kochbuch.tap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Shopping tab's jobs through MainActivity: the overview, one list's items and actions, an online list. */
@RunWith(RobolectricTestRunner::class)
class ShoppingJobsTest {
    /**
     * An empty rule launches no activity, so each test starts MainActivity through
     * ActivityScenario and can seed data before the launch or after it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Taken from the test's Application instance, so data written here goes through the same app
     * object that the launched activity runs under.
     */
    private val app = ApplicationProvider.getApplicationContext<KochbuchApplication>().container
    private val shopping = app.shopping

    /** A list on this device with [items] ([checked] of them ticked), opened from the Shopping tab. */
    private fun openList(name: String, vararg items: String, checked: Set<String> = emptySet()) {
        // Seeding blocks until it is done, so the list and its items exist before the UI steps
        // below look for them.
        runBlocking {
            val id = shopping.create(name, online = false)
            items.forEach { shopping.addText(id, it) }
            shopping.observe(id).first().list!!.items.filter { it.name in checked }.forEach { shopping.setChecked(id, it.id, true) }
        }
        rule.seen("Cookbooks")
        rule.tap("Shopping")
        rule.seen(name)
        rule.tap(name)
        // A substring match, because the heading carries a count such as "Done (0)". Finding it
        // shows that the list screen is open.
        rule.seen("Done", substring = true)
    }

    private fun more(entry: String) {
        rule.onNodeWithContentDescription("More").performClick()
        rule.tap(entry)
    }

    private fun type(text: String) {
        // onNode fails when more than one node matches, so this helper only works while the add
        // field is the only text field on screen. Dialogs therefore use onAllNodes(...).onLast().
        rule.onNode(hasSetTextAction()).performTextInput(text)
        // The IME action submits the typed line as a new item.
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    @Test fun overviewCountsListsAndCreatesALocalListThatOpens() = ActivityScenario.launch(MainActivity::class.java).use {
        openList("Weekly", "Salz", "Milch", checked = setOf("Milch"))
        rule.onNodeWithContentDescription("Back").performClick()
        rule.seen("1 open · 2 items")
        rule.onNodeWithText("New shopping list", useUnmergedTree = true).performClick()
        rule.seen("Log in to save online")
        rule.onNode(hasSetTextAction()).performTextReplacement("Party")
        rule.tap("Create")
        rule.seen("Noch leer – füge oben den ersten Punkt hinzu.")
        rule.onNodeWithContentDescription("Back").performClick()
        // The new empty list adds its own "0 open · 0 items" line next to Weekly's line.
        rule.seen("0 open · 0 items")
    }

    @Test fun itemsAreAddedAsTextMergedTickedEditedAndDeleted() = ActivityScenario.launch(MainActivity::class.java).use {
        openList("Weekly")
        type("2 Dosen Tomaten")
        rule.seen("2 Dosen Tomaten")
        // The test expects this line to merge into the existing item although its spelling and
        // case differ: 2 + 3 gives "5 Dosen Tomaten".
        type("3 Dosen tomate")
        rule.seen("5 Dosen Tomaten")
        type("Salz")
        rule.seen("Salz")
        // Each tap toggles the tick, so the Done count goes from 0 to 1 and then back to 0.
        rule.tap("Salz")
        rule.seen("Done (1)")
        rule.tap("Salz")
        rule.seen("Done (0)")
        rule.onNodeWithText("Salz").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Edit item").performClick()
        // The edit dialog's field is taken as the last text field, after the list's add field.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("1 Prise Pfeffer")
        rule.tap("Save")
        rule.gone("Salz")
        // The Remove button is found through an ancestor with the item's text, so it is this row's
        // button and not another row's.
        rule.onNode(hasContentDescription("Remove") and hasAnyAncestor(hasText("1 Prise Pfeffer"))).performClick()
        rule.gone("1 Prise Pfeffer")
    }

    @Test fun selectedItemsAreGrouped() = ActivityScenario.launch(MainActivity::class.java).use {
        openList("Weekly", "Äpfel", "Birnen", "Salz")
        // The long click starts the selection with Äpfel, and the plain tap on Birnen adds it,
        // which gives "2 selected".
        rule.onNodeWithText("Äpfel").performTouchInput { longClick() }
        rule.tap("Birnen")
        rule.seen("2 selected")
        rule.onNodeWithContentDescription("Assign to group").performClick()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Obst")
        rule.tap("OK")
        rule.seen("Obst (2)")
    }

    @Test fun tickedItemsAreRemovedUntickedAndTheListClearedAfterConfirming() = ActivityScenario.launch(MainActivity::class.java).use {
        openList("Weekly", "Äpfel", "Birnen", "Salz", checked = setOf("Äpfel"))
        // Only Äpfel was ticked, so only it goes. Salz is then ticked and unticked again through
        // the menu, and Clear needs its confirmation tap.
        more("Remove checked items")
        rule.gone("Äpfel")
        rule.tap("Salz")
        rule.seen("Done (1)")
        more("Uncheck all")
        rule.seen("Done (0)")
        more("Clear list")
        rule.tap("Clear")
        rule.seen("Noch leer – füge oben den ersten Punkt hinzu.")
    }

    @Test fun listIsRenamedCopiedAndDeleted() = ActivityScenario.launch(MainActivity::class.java).use {
        openList("Weekly", "Salz")
        more("Rename")
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Party")
        rule.tap("Save")
        rule.gone("Weekly")
        more("Copy list")
        // The copy dialog's default name is kept, and the test expects it to be "Copy of Party".
        rule.tap("Save")
        rule.seen("Copy of Party")
        more("Delete")
        rule.seen("Delete Copy of Party?")
        rule.tap("Delete")
        // Deleting the copy returns to the overview, where the renamed list still shows its single
        // open item, Salz.
        rule.seen("1 open · 1 item")
        rule.gone("Copy of Party")
    }

    /** Anna logged in against the app-server stand-in; [block] gets it and a way to log in on another device. */
    private fun online(block: (server: AppServerStub, api: (String) -> ServerApi) -> Unit) {
        // Two accounts exist on the server. The app logs in as the first one, and the second one
        // acts from another device through api.
        val server = AppServerStub(listOf("anna@example.org:secret:Anna", "ben@example.org:secret:Ben"))
        val url = "http://127.0.0.1:${server.start()}"
        runBlocking { app.account.login(url, "anna@example.org", "secret") }
        try {
            // It logs in with a ServerApi that has no token, then builds a client that carries the
            // returned token, much as a second device would.
            block(server) { email ->
                runBlocking { ServerApi(url, ServerApi(url, null, app.httpClient).login(email, "secret", "test").token, app.httpClient) }
            }
        } finally {
            // This runs even when the block throws, so the app is logged out and the server
            // stopped either way.
            runBlocking { app.account.logout() }
            server.stop()
        }
    }

    /** Opens the share dialog: the people button follows the one that shares the list as text. */
    private fun share() = rule.onAllNodesWithContentDescription("Share").onLast().performSemanticsAction(SemanticsActions.OnClick)

    @Test fun onlineListIsSharedUpdatesLiveAndLeavesWhenGone() = online { _, api ->
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.seen("Cookbooks")
            rule.tap("Shopping")
            rule.onNodeWithText("New shopping list", useUnmergedTree = true).performClick()
            rule.onNode(hasSetTextAction()).performTextReplacement("Party")
            rule.tap("Create")
            rule.seen("Noch leer – füge oben den ersten Punkt hinzu.")
            // Being logged in, the new list is created online, and the screen marks it "Live".
            rule.seen("Live")
            share()
            // An address without an account leads to an invitation.
            rule.invite("carl@example.org")
            // This is followed by a tap on "Can edit", so the role is chosen before sharing.
            rule.shareChangeRoleAndRevoke("ben@example.org", "Ben")
            rule.tap("Can edit")
            rule.shareWith("ben@example.org")
            rule.ready("Ben")
            rule.tap("Done")

            // The list's id on the server is the app's id without ShoppingService.PREFIX. single()
            // needs exactly one list to exist at this point.
            val id = runBlocking { shopping.lists.first { it.isNotEmpty() } }.single().id.removePrefix(ShoppingService.PREFIX)
            runBlocking { api("ben@example.org").addItems(id, listOf(ItemDto(name = "Chips"))) }
            // The item added through the second account's API appears without any action in the
            // UI.
            rule.seen("Chips")
            // Anna deletes the list on another device: it leaves this screen.
            runBlocking { api("anna@example.org").deleteShoppingList(id) }
            rule.seen("No shopping lists yet")
        }
    }

    @Test fun aListSharedWithMeIsLeft() = online { _, api ->
        runBlocking {
            val ben = api("ben@example.org")
            // The list is shared with the logged-in account before the launch, so the overview
            // shows it as a list shared with this user.
            ben.shareShoppingList(ben.createShoppingList("Ben's party").id, ShareTarget.Email("anna@example.org"), "editor")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.seen("Cookbooks")
            rule.tap("Shopping")
            rule.seen("Ben's party")
            rule.onNodeWithContentDescription("More").performSemanticsAction(SemanticsActions.OnClick)
            rule.tap("Leave")
            rule.seen("Leave Ben's party?")
            // The first tap is the menu entry and the second confirms the dialog.
            rule.tap("Leave")
            rule.seen("No shopping lists yet")
        }
    }

    @Test fun theRecipesItCameFromOpenWhenAccessibleAndTheListIsSharedAsText() {
        runBlocking {
            app.settings.update { it.copy(seeded = true) }
            val book = app.cookbooks.addLocal("Soups").id
            val soup = app.cookbooks.save(book, Recipe(name = "Lentil soup", description = "Cook slowly.", ingredients = listOf("200 g lentils")))
            val id = shopping.create("Weekly", online = false)
            shopping.addRecipe(id, RecipeRef(book, soup.id), soup, soup.ingredients, 2, 1.0)
            // This reference points to a cookbook that was never created, so opening its chip
            // gives the no-access message. The soup's reference points to the book made above.
            shopping.addRecipe(id, RecipeRef("removed-cookbook", "pie"), Recipe(name = "Old pie"), listOf("1 apple"), null, 1.0)
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.seen("Cookbooks")
            rule.tap("Shopping")
            rule.tap("Weekly")
            // The chips above the items name the recipes.
            rule.onAllNodes(hasText("Old pie") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
            rule.seen("You have no access to this.")
            rule.onAllNodes(hasText("Lentil soup") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
            rule.seen("Cook slowly.")
            // Goes back from the recipe to the list before sharing.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // The first Share button shares the list as text, while the last one opens the people
            // dialog.
            rule.onAllNodesWithContentDescription("Share").onFirst().performSemanticsAction(SemanticsActions.OnClick)
            scenario.onActivity {
                // The started activity is a chooser whose EXTRA_INTENT holds the actual send
                // intent. This overload of getParcelableExtra with a class exists from API 33 on.
                val send = shadowOf(it).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                assertEquals("Weekly", send.getStringExtra(Intent.EXTRA_SUBJECT))
                // The text starts with the list's name, then one line per item, and the first item
                // begins with an empty box.
                assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Weekly\n☐ "))
            }
        }
    }

    @Test fun anOnlineChangeThatFailsIsReported() = online { server, _ ->
        runBlocking { shopping.addText(shopping.create("Party", online = true), "Chips") }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.seen("Cookbooks")
            rule.tap("Shopping")
            rule.tap("Party")
            rule.seen("Chips")
            rule.seen("Live")
            server.stop()
            // Once the server is stopped, the screen switches to "Offline". Ticking an item still
            // tries to reach the server and reports the failure.
            rule.seen("Offline")
            rule.tap("Chips")
            rule.seen("Cannot reach", substring = true)
        }
    }
}
