package com.quadelin.kochbuch.ui.friends

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.MainActivity
import com.quadelin.kochbuch.data.account.ServerApi
import com.quadelin.kochbuch.gone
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
    private val url = "http://127.0.0.1:${server.start()}"
    private val anna = runBlocking { app.account.login(url, "anna@example.org", "secret") }.user
    private val ben = runBlocking {
        ServerApi(url, ServerApi(url, null, app.httpClient).login("ben@example.org", "secret", "test").token, app.httpClient)
    }

    @After fun stop() {
        runBlocking { app.account.logout() }
        server.stop()
    }

    @Test fun aUserIsFoundAskedAndAcceptsOnHisDevice() = ActivityScenario.launch(MainActivity::class.java).use {
        rule.tap("Friends")
        rule.seen("Friends (0)")
        rule.onNodeWithText("Add friend", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Name or e-mail").performTextInput("ben@e")
        rule.seen("Ben")
        rule.onNodeWithContentDescription("Add friend").performClick()
        rule.seen("Friend request sent")
        rule.tap("Done")
        rule.seen("Request pending")
        runBlocking { ben.acceptFriendRequest(ben.friendRequests().single().id) }
        rule.seen("Friends (1)")
        rule.gone("Request pending")
    }

    @Test fun anIncomingRequestPopsUpOverAnyScreenAndCountsOnTheBadge() = ActivityScenario.launch(MainActivity::class.java).use {
        rule.seen("Sample recipes")
        runBlocking { ben.sendFriendRequest(anna.id) }
        rule.seen("Friend request")
        // The tab's badge counts these; Material clears the semantics of a labelled tab's icon, so it is not in the tree.
        assertEquals(1, app.friends.requests.value.count { it.incoming })
        rule.tap("Accept")
        rule.gone("Friend request")
        assertEquals(listOf("Ben"), app.friends.friends.value.map { it.user.displayName })
    }
}
