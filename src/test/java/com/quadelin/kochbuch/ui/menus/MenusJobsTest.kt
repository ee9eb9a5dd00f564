/*
 * Exercises the Menus tab of MainActivity: the order of the menu list, creating and deleting
 * menus, a menu's dishes, persons stepper and date, the shopping list built from it, and a menu
 * shared on a server and changed from another session. Menus, cookbooks and pantry flags are
 * seeded through the app container before launch. The online test points the settings at an
 * AppServerStub, logs in, and then calls ServerApi directly to change the menu while the UI is
 * watched. Some buttons are found relative to a row's text or bounds.
 */
package com.quadelin.kochbuch.ui.menus

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.MainActivity
import com.quadelin.kochbuch.data.account.ServerApi
import com.quadelin.kochbuch.data.menu.Dish
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.data.store.ServerChoice
import com.quadelin.kochbuch.gone
import com.quadelin.kochbuch.invite
import com.quadelin.kochbuch.overflowNextTo
import com.quadelin.kochbuch.ready
import com.quadelin.kochbuch.scrollTo
import com.quadelin.kochbuch.seen
import com.quadelin.kochbuch.shareChangeRoleAndRevoke
import com.quadelin.kochbuch.shareWith
import com.quadelin.kochbuch.stubs.AppServerStub
import com.quadelin.kochbuch.tap
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 9 through MainActivity: the menu list, one menu, its shopping list, and online menus shared and live. */
@RunWith(RobolectricTestRunner::class)
class MenusJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val container = ApplicationProvider.getApplicationContext<KochbuchApplication>().container
    private val menus = container.menus

    private fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        rule.seen("Sample recipes")
        rule.tap("Menus")
    }

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * The dialog field is found by its prefilled default, My menu, which is replaced with the
     * given name.
     */
    private fun newMenu(name: String) {
        rule.onNodeWithText("New menu", useUnmergedTree = true).performClick()
        rule.onNode(hasSetTextAction() and hasText("My menu")).performTextReplacement(name)
        rule.tap("Create")
    }

    /** Taps the plus of the persons stepper: the rightmost button in the row of "People". */
    private fun morePersons() {
        // Gathers every clickable node whose vertical center lies within the People label's top
        // and bottom and keeps the one furthest right. The matcher then targets that node by its
        // semantics id, since no text or description is used to find it. maxBy throws if no node
        // lies in the row.
        val row = rule.onNodeWithText("People").fetchSemanticsNode().boundsInRoot
        val plus = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.center.y in row.top..row.bottom }.maxBy { it.boundsInRoot.left }
        rule.onNode(SemanticsMatcher("persons plus") { it.id == plus.id }).performClick()
    }

    /** Taps the overflow button in the list row of the menu [name]. */
    private fun rowMenu(name: String) = rule.onNode(hasClickAction() and hasAnyAncestor(hasText(name))).performSemanticsAction(SemanticsActions.OnClick)

    @Test fun menusAreListedByPlannedDateAndANewOneOpens() {
        val today = LocalDate.now()
        runBlocking {
            // Dates are relative to today, so the expected order holds on any day the test runs.
            menus.create("Past", 4, false, plannedDate = today.minusDays(3).toString())
            menus.create("Ideas", 4, false)
            menus.create("Sunday", 2, false, plannedDate = today.plusDays(2).toString())
        }
        start().use {
            rule.seen("Sunday")
            // Coming dates first, then undated, then past ones.
            assertTrue(top("Sunday") < top("Ideas") && top("Ideas") < top("Past"))
            rule.seen("0 dishes · 2 persons")
            // The next-date line is matched by prefix only, because its date changes from day to
            // day.
            rule.seen("Next: ", substring = true)

            newMenu("Woche")
            rule.seen("No dishes yet")
            rule.onNodeWithContentDescription("Back").performClick()
            rule.seen("Woche")
            // The new undated menu must sort between the coming dated menu and the older undated
            // one.
            assertTrue(top("Sunday") < top("Woche") && top("Woche") < top("Ideas"))

            rule.scrollTo("Past")
            rowMenu("Past")
            rule.tap("Delete")
            rule.seen("Delete Past?")
            // The first Delete is the row's menu entry; this second one confirms the dialog.
            rule.tap("Delete")
            rule.gone("Past")
        }
    }

    @Test fun aMenuGetsDishesPersonsADateAndAShoppingListAndIsDeleted() {
        runBlocking {
            val book = container.cookbooks.addLocal("Soups")
            container.cookbooks.save(book.id, Recipe(name = "Lentil soup", servings = 2, ingredients = listOf("200 g lentils", "1 tbsp butter")))
            val bread = container.cookbooks.save(book.id, Recipe(name = "Bread", ingredients = listOf("1 loaf")))
            // Bread is stored without servings, so the shopping list cannot scale it.
            menus.create("Woche", 4, false, dishes = listOf(Dish("", RecipeRef(book.id, bread.id), "Bread")))
            container.seasonal.setPantry("butter", true)
        }
        start().use { scenario ->
            rule.tap("Woche")
            rule.seen("Bread")
            rule.onNodeWithText("Add dish", useUnmergedTree = true).performClick()
            rule.tap("Lentil soup")
            rule.gone("Search recipes")
            rule.seen("Lentil soup")
            // The stepper goes from the 4 persons the menu was created with to 5.
            morePersons()
            rule.seen("5")
            rule.tap("No date")
            rule.tap("OK")
            // The date is accepted with OK, so the No date label disappears.
            rule.gone("No date")

            // Scaled from 2 servings to 5 persons; a dish without servings stays as it is.
            rule.onNodeWithContentDescription("Create shopping list").performClick()
            rule.seen("Amounts for 5 persons")
            // Lentils are scaled by 5 persons over 2 servings: 200 g × 5 / 2 = 500 g.
            rule.seen("500 g lentils")
            // The butter line is marked because butter was put in the pantry before launch.
            rule.seen("In pantry")
            rule.seen("1 loaf")
            rule.seen("Servings unknown, quantities not scaled")
            rule.tap("Create shopping list")
            rule.seen("Added to Woche")
            rule.tap("Open")
            rule.seen("500 g lentils", substring = true)
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            rule.onNode(hasContentDescription("Remove dish") and hasAnyAncestor(hasText("Lentil soup"))).performClick()
            rule.gone("Lentil soup")
            rule.overflowNextTo("Create shopping list")
            rule.tap("Delete")
            // As in the list, the first Delete is the overflow entry and the second confirms it.
            rule.tap("Delete")
            rule.seen("No menus yet")
        }
    }

    @Test fun anOnlineMenuIsSharedUpdatedLiveAndLeavesWhenGone() {
        val server = AppServerStub(listOf("anna@example.org:secret:Anna", "ben@example.org:secret:Ben"))
        val url = "http://127.0.0.1:${server.start()}"
        runBlocking {
            container.settings.update { it.copy(developerOptions = true, server = ServerChoice.CUSTOM, customServer = url) }
            // The login goes to the loginServer that the settings derive after the custom server
            // is stored, which is the stub.
            container.account.login(container.settings.load().loginServer, "anna@example.org", "secret")
        }
        try {
            start().use {
                newMenu("Party")
                rule.seen("No dishes yet")
                rule.onNodeWithContentDescription("Back").performClick()
                rowMenu("Party")
                rule.tap("Share")
                rule.ready("Only you")
                // An address without an account leads to an invitation.
                rule.invite("carl@example.org")
                rule.shareChangeRoleAndRevoke("ben@example.org", "Ben")
                rule.tap("Can edit")
                rule.shareWith("ben@example.org")
                rule.ready("Ben")
                rule.tap("Done")

                // Ben changes it on his own device; Anna's list and open menu follow.
                val id = runBlocking { menus.all() }.single().id.removePrefix("srv:")
                // A login with null as the token gives the second account its own token, separate
                // from the app's session.
                val ben = runBlocking { ServerApi(url, null, container.httpClient).login("ben@example.org", "secret", "test") }
                val benApi = ServerApi(url, ben.token, container.httpClient)
                runBlocking { benApi.updateMenu(id, "Feier", "", null) }
                // The new name must reach the open list without any tap, which shows the live
                // update.
                rule.seen("Feier")
                rule.tap("Feier")
                rule.seen("No dishes yet")
                runBlocking { benApi.setMenuPersons(id, 7) }
                // The persons change must also reach the menu that is now open.
                rule.seen("7")

                // Deleted on another device: the open menu leaves.
                val anna = runBlocking { ServerApi(url, null, container.httpClient).login("anna@example.org", "secret", "test2") }
                // A fresh login for the same account gets its own token, so the deletion comes
                // from outside the app's session.
                runBlocking { ServerApi(url, anna.token, container.httpClient).deleteMenu(id) }
                rule.seen("No menus yet")
            }
        } finally {
            // Logout and server stop run even when a step fails, because this test starts its own
            // stub.
            runBlocking { container.account.logout() }
            server.stop()
        }
    }
}
