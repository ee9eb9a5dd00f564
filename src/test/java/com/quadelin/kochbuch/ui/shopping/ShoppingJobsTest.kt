package com.quadelin.kochbuch.ui.shopping

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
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
import com.quadelin.kochbuch.data.shopping.ShoppingService
import com.quadelin.kochbuch.data.store.ServerChoice
import com.quadelin.kochbuch.gone
import com.quadelin.kochbuch.ready
import com.quadelin.kochbuch.seen
import com.quadelin.kochbuch.stubs.AppServerStub
import com.quadelin.kochbuch.tap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Shopping tab's jobs through MainActivity: the overview, one list's items and actions, an online list. */
@RunWith(RobolectricTestRunner::class)
class ShoppingJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<KochbuchApplication>().container
    private val shopping = app.shopping

    /** A list on this device with [items] ([checked] of them ticked), opened from the Shopping tab. */
    private fun openList(name: String, vararg items: String, checked: Set<String> = emptySet()) {
        runBlocking {
            val id = shopping.create(name, online = false)
            items.forEach { shopping.addText(id, it) }
            shopping.observe(id).first().list!!.items.filter { it.name in checked }.forEach { shopping.setChecked(id, it.id, true) }
        }
        rule.seen("Cookbooks")
        rule.tap("Shopping")
        rule.seen(name)
        rule.tap(name)
        rule.seen("Done", substring = true)
    }

    private fun more(entry: String) {
        rule.onNodeWithContentDescription("More").performClick()
        rule.tap(entry)
    }

    private fun type(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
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
        rule.seen("0 open · 0 items")
    }

    @Test fun itemsAreAddedAsTextMergedTickedEditedAndDeleted() = ActivityScenario.launch(MainActivity::class.java).use {
        openList("Weekly")
        type("2 Dosen Tomaten")
        rule.seen("2 Dosen Tomaten")
        type("3 Dosen tomate")
        rule.seen("5 Dosen Tomaten")
        type("Salz")
        rule.seen("Salz")
        rule.tap("Salz")
        rule.seen("Done (1)")
        rule.tap("Salz")
        rule.seen("Done (0)")
        rule.onNodeWithText("Salz").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Edit item").performClick()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("1 Prise Pfeffer")
        rule.tap("Save")
        rule.gone("Salz")
        rule.onNode(hasContentDescription("Remove") and hasAnyAncestor(hasText("1 Prise Pfeffer"))).performClick()
        rule.gone("1 Prise Pfeffer")
    }

    @Test fun selectedItemsAreGrouped() = ActivityScenario.launch(MainActivity::class.java).use {
        openList("Weekly", "Äpfel", "Birnen", "Salz")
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
        rule.tap("Save")
        rule.seen("Copy of Party")
        more("Delete")
        rule.seen("Delete Copy of Party?")
        rule.tap("Delete")
        rule.seen("1 open · 1 item")
        rule.gone("Copy of Party")
    }

    /** Anna logged in against the app-server stand-in; [block] gets it and a way to log in on another device. */
    private fun online(block: (server: AppServerStub, api: (String) -> ServerApi) -> Unit) {
        val server = AppServerStub(listOf("anna@example.org:secret:Anna", "ben@example.org:secret:Ben"))
        val url = "http://127.0.0.1:${server.start()}"
        runBlocking { app.account.login(url, "anna@example.org", "secret") }
        try {
            block(server) { email ->
                runBlocking { ServerApi(url, ServerApi(url, null, app.httpClient).login(email, "secret", "test").token, app.httpClient) }
            }
        } finally {
            runBlocking { app.account.logout() }
            server.stop()
        }
    }

    /** Types into the share dialog's search field once it is no longer busy. */
    private fun search(text: String) {
        rule.ready("Name or e-mail")
        rule.onNodeWithText("Name or e-mail").performTextInput(text)
    }

    @Test fun onlineListIsSharedUpdatesLiveAndLeavesWhenGone() = online { _, api ->
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.seen("Cookbooks")
            rule.tap("Shopping")
            rule.onNodeWithText("New shopping list", useUnmergedTree = true).performClick()
            rule.onNode(hasSetTextAction()).performTextReplacement("Party")
            rule.tap("Create")
            rule.seen("Noch leer – füge oben den ersten Punkt hinzu.")
            rule.seen("Live")
            rule.onAllNodesWithContentDescription("Share").filterToOne(isEnabled()).performSemanticsAction(SemanticsActions.OnClick)
            // An address without an account leads to an invitation.
            search("carl@example.org")
            rule.tap("Share with e-mail address")
            rule.seen("No account for carl@example.org")
            rule.tap("Send invitation")
            rule.seen("Invitation sent. You can share with them once they have signed up.")
            rule.tap("Can edit")
            search("ben@example.org")
            rule.tap("Share with e-mail address")
            rule.seen("Ben")
            rule.tap("Done")

            val id = runBlocking { shopping.lists.first { it.isNotEmpty() } }.single().id.removePrefix(ShoppingService.PREFIX)
            runBlocking { api("ben@example.org").addItems(id, listOf(ItemDto(name = "Chips"))) }
            rule.seen("Chips")
            // Anna deletes the list on another device: it leaves this screen.
            runBlocking { api("anna@example.org").deleteShoppingList(id) }
            rule.seen("No shopping lists yet")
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
            rule.seen("Offline")
            rule.tap("Chips")
            rule.seen("Cannot reach", substring = true)
        }
    }
}
