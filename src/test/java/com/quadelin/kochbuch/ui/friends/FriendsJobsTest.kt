/*
 * Runs MainActivity against an AppServerStub that holds two accounts. The app is logged in as one
 * account, and a separate ServerApi client acts for the other one from the test, so friend
 * requests, acceptances and removals arrive from outside the UI. Each test checks the Friends tab
 * or the request popup as it reacts to those calls, and also reads the container's friends and
 * requests flows or the server directly. Fields start the server and both logins when JUnit
 * creates the test instance, and stop() logs the app out and stops the server afterwards.
 */
package com.quadelin.kochbuch.ui.friends

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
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
import com.quadelin.kochbuch.gone
import com.quadelin.kochbuch.scrollTo
import com.quadelin.kochbuch.seen
import com.quadelin.kochbuch.stubs.AppServerStub
import com.quadelin.kochbuch.tap
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Friends tab and the friend request popup through MainActivity, Anna in the app and Ben on his own device. */
@RunWith(RobolectricTestRunner::class)
class FriendsJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<KochbuchApplication>().container
    private val server = AppServerStub(listOf("anna@example.org:secret:Anna", "ben@example.org:secret:Ben"))
    /**
     * start() returns the port, so the server is running before the logins below.
     */
    private val url = "http://127.0.0.1:${server.start()}"
    /**
     * Logs the app in before any activity launches and keeps only the returned user, whose id is
     * used for requests.
     */
    private val anna = runBlocking { app.account.login(url, "anna@example.org", "secret") }.user
    private val ben = runBlocking {
        // The inner client has no token and only logs in; the outer one carries the token for the
        // other account's calls.
        ServerApi(url, ServerApi(url, null, app.httpClient).login("ben@example.org", "secret", "test").token, app.httpClient)
    }

    @After fun stop() {
        // Runs after every test, whatever its outcome.
        runBlocking { app.account.logout() }
        server.stop()
    }

    @Test fun aUserIsFoundAskedAndAcceptsOnHisDevice() = ActivityScenario.launch(MainActivity::class.java).use {
        rule.tap("Friends")
        rule.seen("Friends (0)")
        rule.onNodeWithText("Add friend", useUnmergedTree = true).performClick()
        // A partial address is enough for the search to find the other account.
        rule.onNodeWithText("Name or e-mail").performTextInput("ben@e")
        rule.seen("Ben")
        // This is the search result's Add friend button, found by content description, not the
        // text button clicked above.
        rule.onNodeWithContentDescription("Add friend").performClick()
        rule.seen("Friend request sent")
        rule.tap("Done")
        rule.seen("Request pending")
        // The other account accepts from its own client. The friend count and the pending state
        // must update without any tap.
        runBlocking { ben.acceptFriendRequest(ben.friendRequests().single().id) }
        rule.seen("Friends (1)")
        rule.gone("Request pending")
    }

    @Test fun anIncomingRequestPopsUpOverAnyScreenAndCountsOnTheBadge() = ActivityScenario.launch(MainActivity::class.java).use {
        rule.seen("Sample recipes")
        // A request sent from outside brings up the popup over the current screen.
        runBlocking { ben.sendFriendRequest(anna.id) }
        rule.seen("Friend request")
        // The tab's badge counts these; Material clears the semantics of a labelled tab's icon, so it is not in the tree.
        assertEquals(1, app.friends.requests.value.count { it.incoming })
        rule.tap("Accept")
        rule.gone("Friend request")
        // Accepting in the popup makes the friends flow hold the sender.
        assertEquals(listOf("Ben"), app.friends.friends.value.map { it.user.displayName })
    }

    @Test fun requestsAreAnsweredAGroupIsKeptAndAFriendRemoved() = ActivityScenario.launch(MainActivity::class.java).use {
        runBlocking { ben.sendFriendRequest(anna.id) }
        rule.tap("Friends")
        rule.seen("Friend request")
        // The popup covers the tab; put off there, the request is rejected in the tab's list.
        rule.tap("Later")
        rule.tap("Reject")
        // Rejecting removes the sender from the list.
        rule.gone("Ben")
        // The other account's id comes from its own me() call.
        val benId = runBlocking { ben.me().id }
        runBlocking { app.account.api().sendFriendRequest(benId) }
        rule.seen("Request pending")
        // Withdrawing the app's own outgoing request removes the pending row.
        rule.tap("Withdraw")
        rule.gone("Ben")
        runBlocking { ben.sendFriendRequest(anna.id) }
        // A third request is accepted through the app's API rather than through the UI, so the
        // group steps below start with one friend.
        runBlocking { app.account.api().run { acceptFriendRequest(friendRequests().single().id) } }
        rule.seen("Friends (1)")

        rule.scrollTo("New group")
        rule.tap("New group")
        rule.onNodeWithText("Name").performTextInput("Family")
        rule.tap("Create")
        // The new group shows 0 members before it is opened.
        rule.scrollTo("0 members")
        rule.tap("Family")
        rule.tap("Edit group")
        // The group is renamed to Kin, which is the name the gone check below waits on.
        rule.onNodeWithText("Name").performTextReplacement("Kin")
        rule.onNodeWithText("Description").performTextInput("Close family")
        rule.tap("Save")
        rule.seen("Close family")
        rule.tap("Add members")
        rule.tap("Ben")
        rule.tap("Save")
        // Adding the friend as a member changes the count to 1 member.
        rule.seen("1 member")
        rule.tap("Delete group")
        // Confirming the dissolve removes the group and leaves the empty-groups text.
        rule.tap("Dissolve group")
        rule.gone("Kin")
        rule.seen("No groups yet")

        // The friend's overflow button is unlabelled and sits in the friend's merged row.
        rule.scrollTo("Ben")
        rule.onNode(hasClickAction() and hasParent(hasText("Ben"))).performSemanticsAction(SemanticsActions.OnClick)
        rule.seen("Sort into groups")
        rule.tap("Remove friend")
        rule.seen("Remove friend?")
        // Once the dialog is open, more than one clickable node reads Remove friend, and the last
        // one in the tree is clicked.
        rule.onAllNodes(hasText("Remove friend") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.seen("No friends yet")
        // The other account's friend list is empty too, so the removal reached the server.
        assertEquals(emptyList<String>(), runBlocking { ben.friends() }.map { it.user.id })
    }
}
